/*
 * Allows SDK data generation only when the host app reports it is not debuggable, read through
 * SdkDependencies for the given context.
 */
package com.zalrobex.sdk.core.repository.sqlite

import android.content.Context
import androidx.annotation.Keep
import com.zalrobex.weplansdk.SdkDependencies

@Keep
object SdkDatabaseAvailability {

    private fun isAppHostInRelease(context: Context): Boolean {
        return SdkDependencies.get(context).getAppHostInfo().isDebuggable().not()
    }

    fun canGenerateData(context: Context): Boolean {
        return isAppHostInRelease(context)
    }

}
