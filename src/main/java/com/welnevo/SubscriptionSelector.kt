package com.welnevo

import android.telephony.TelephonyManager

internal class SubscriptionSelector(
    val components: SdkComponents
) {

    /**
     * Assembles a NetworkSnapshot from the shared components; the NetworkGenerationChecker gets
     * the same repo as the snapshot, so both see one subscription.
     */
    fun buildSnapshot(
        telephonyManager: TelephonyManager?,
        simFromThisSub: TelephonyPhoneStateRepo,
        sdkVersion: Int,
    ): NetworkSnapshot {
        return NetworkSnapshot(
            components.deviceSdk(),
            components.permissionChecker(),
            telephonyManager,
            components.cellInfoRepository(),
            components.subscriptionRepository(),
            simFromThisSub,
            components.networkStateRepository(),
            with(components.networkGenerationCheckerConfig()) {
                NetworkGenerationChecker(
                    simFromThisSub,
                    maxTelephonyRat,
                    minTelephonyManagerRat,
                    useRegisteredSignalStrengthPerSubscription,
                    exynosExceptions
                )
            },
            components.serviceStateRepository(),
            sdkVersion,
            components.configRepository().config().cellConfig,
            components.context().contentResolver,
            components.context().packageManager,
            components.connectivityManager()
        )
    }

    fun selectSnapshot(): NetworkSnapshot {
        // Picks the active subscription whose id is the default data subscription; when none
        // matches, the provider's default TelephonyManager is used instead.
        val defaultDataTelephonyManager: TelephonyManager? =
            components.telephonyManagerProvider().activeSubscriptionIdTelephonyManagerPair.entries.find { (subId, _) ->
                components.subscriptionRepository().isDefaultDataSubscription(subId) == true
            }?.value ?: components.telephonyManagerProvider().defaultTelephonyManager
        return if (defaultDataTelephonyManager != null) {
            buildSnapshot(
                defaultDataTelephonyManager,
                selectSubscription(
                    components.sdkVersion(),
                    defaultDataTelephonyManager,
                    components.telephonyPhoneStateRepos()
                ),
                components.sdkVersion()
            )
        } else {
            // Reached only when both lookups gave null, so the snapshot is built with a null
            // TelephonyManager and the first repo, and first() throws if there are no repos.
            buildSnapshot(
                components.telephonyManagerProvider().defaultTelephonyManager,
                components.telephonyPhoneStateRepos().first(),
                components.sdkVersion()
            )
        }
    }

    fun selectSubscription(
        sdkVersion: Int,
        defaultTM: TelephonyManager?,
        list: List<TelephonyPhoneStateRepo>
    ): TelephonyPhoneStateRepo {
        list.forEach {
            // Both snapshots share the same repo and SDK version, so any difference between them
            // comes only from which TelephonyManager reads the fields.
            val currentState = buildSnapshot(defaultTM, it, sdkVersion)
            val currentStateDefaultTM = buildSnapshot(it.telephonyManager, it, sdkVersion)
            // A repo is chosen only when its own TelephonyManager reports the same SIM and network
            // fields as the default-data one, so the first repo that agrees on every field wins.
            if (defaultTM != null && currentState.simState() == currentStateDefaultTM.simState() &&
                currentState.telephonyManager?.simCountryIso == currentStateDefaultTM.telephonyManager?.simCountryIso &&
                currentState.simOperator() == currentStateDefaultTM.simOperator() &&
                currentState.simOperatorName() == currentStateDefaultTM.simOperatorName() &&
                currentState.networkType() == currentStateDefaultTM.networkType() &&
                currentState.phoneType() == currentStateDefaultTM.phoneType() &&
                currentState.dataNetworkType() == currentStateDefaultTM.dataNetworkType() &&
                currentState.networkOperator() == currentStateDefaultTM.networkOperator() &&
                currentState.networkOperatorName() == currentStateDefaultTM.networkOperatorName() &&
                currentState.dataState() == currentStateDefaultTM.dataState() &&
                currentState.networkCountryIso() == currentStateDefaultTM.networkCountryIso()
            ) {
                return it
            }
        }
        // Every repo was compared against defaultTM without a match, or defaultTM is null; first()
        // throws when the list is empty.
        return list.first() // Fallback when no subscription matches
    }
}
