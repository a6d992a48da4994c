/*
 * Starts or disables TopsMenuSdk from the INIT_TOPS_MENU_SDK remote flag combined with the
 * caller's consent inputs. Consent changes enter through changeConsent and verifyDialogAndInit,
 * which gate on the flag and then call updateSdkState, which reads the flag again. The SDK wrapper
 * is created lazily, on first start or disable.
 */
package com.tordato.topsmenu.data

import android.app.Application

import com.tordato.topsmenu.data.sdk.TopsMenuSdk
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class TopsMenuResource(
    private val application: Application
) : TopsMenuDataSource {

    val sdk by lazy { TopsMenuSdk() }

    override fun changeConsent(isReminderModeOn: Boolean, hasPreviouslyUnansweredConsent: Boolean) =
        verifyDialogAndInit(isReminderModeOn, hasPreviouslyUnansweredConsent)

    /**
     * isReminderModeOn matters only when the flag is true, and null leaves the SDK untouched.
     */
    fun updateSdkState(isReminderModeOn: Boolean) {
        when (remoteShouldInitSdk()) {
            true -> sdk.start(application, isReminderModeOn)
            false -> sdk.disable(application)
            null -> { /* Nothing */
            }
        }
    }

    /**
     * Only a fetched remote value counts here, so an in-app default gives null, as does a missing
     * key.
     */
    fun remoteShouldInitSdk(): Boolean? {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val allConfigs = remoteConfig.all
        val remoteValue = remoteConfig.getValue("INIT_TOPS_MENU_SDK")
        val shouldHandle = allConfigs.containsKey("INIT_TOPS_MENU_SDK")
                && remoteValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE

        return if (shouldHandle) {
            remoteValue.asBoolean()
        } else {
            null
        }
    }

    /**
     * The flag and the consent input combine as follows: null returns early, and false disables
     * the SDK. For true, the SDK starts only if hasPreviouslyUnansweredConsent is true; otherwise
     * nothing happens.
     */
    fun verifyDialogAndInit(isReminderModeOn: Boolean, hasPreviouslyUnansweredConsent: Boolean) {
        val shouldInitSdk = remoteShouldInitSdk() ?: return

        when {
            // In case the configuration is off, explicitly disable it
            shouldInitSdk == false -> updateSdkState(false)

            // Else, delay until user has confirmed the dialog (so, hasPreviouslyUnansweredConsent is true)
            hasPreviouslyUnansweredConsent -> updateSdkState(isReminderModeOn)
        }
    }

}
