/*
 * Fixes OrmLiteBasicDataSource to the helper returned by SdkDatabaseHelper.getInstance(context),
 * so subclasses pass only a context and their entity class.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk

import android.content.Context
import com.zalrobex.sdk.core.database.sdk.SdkDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.OrmLiteBasicDataSource

internal abstract class SdkDataOrmLiteBasicDataSource<RAW: Any> constructor(
    context: Context,
    typeParameterClass: Class<RAW>
): OrmLiteBasicDataSource<RAW>(typeParameterClass, SdkDatabaseHelper.getInstance(context))
