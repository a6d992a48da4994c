/*
 * Picks the WeplanWrapper implementation once per provide call, based on
 * CheckTelephonyManagerRules.
 */
package com.tordato.weplan

import android.app.Application

import com.tordato.utils.tracking.CheckTelephonyManagerRules
import com.tordato.weplan.data.WeplanWrapper
import com.tordato.weplan.data.WeplanWrapperImpl
import com.tordato.weplan.data.WeplanWrapperImplDisabled

object WeplanWrapperFactory {
    
    fun provide(
        application: Application,
        clientId: String,
        clientSecret: String,
        getUserConsent: () -> Boolean
    ): WeplanWrapper {
        // Credentials and the consent callback reach only the active implementation; the disabled
        // one receives just the application.
        return if (CheckTelephonyManagerRules.isDeviceAffectedByCrashes()) {
            // Devices affected by SDK crashes get a no-op wrapper
            WeplanWrapperImplDisabled(application)
        } else {
            WeplanWrapperImpl(application, clientId, clientSecret, getUserConsent)
        }
    }

}
