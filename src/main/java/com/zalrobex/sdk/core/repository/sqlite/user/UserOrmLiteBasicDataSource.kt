/*
 * Binds the generic OrmLite data source for one entity type to the user database helper obtained
 * through UserDatabaseHelper.getInstance.
 */
package com.zalrobex.sdk.core.repository.sqlite.user

import android.content.Context
import com.zalrobex.sdk.core.database.user.UserDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.OrmLiteBasicDataSource

abstract class UserOrmLiteBasicDataSource<RAW>(context: Context, typeParameterClass: Class<RAW>) :
    OrmLiteBasicDataSource<RAW>(typeParameterClass, UserDatabaseHelper.getInstance(context))
