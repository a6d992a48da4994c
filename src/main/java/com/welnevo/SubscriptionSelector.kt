/*
 * Picks which telephony subscription a NetworkSnapshot should describe and builds that snapshot
 * from shared SDK components. selectSnapshot looks for the TelephonyManager of the active
 * subscription that the subscription repository reports as default data, and otherwise uses the
 * provider's default manager. selectSubscription then picks the phone state repo whose readings
 * match that manager. buildSnapshot is the one place a snapshot is assembled, so every path pulls
 * the same repositories, config and system services from components. The class keeps no state
 * besides components, so each call builds fresh snapshots and a fresh NetworkGenerationChecker.
 */
package com.welnevo

import android.telephony.TelephonyManager

internal class SubscriptionSelector(
    val components: SdkComponents
) {

    /**
     * The TelephonyManager and phoneStateRepo passed in decide which subscription the snapshot
     * reads, and everything else comes from components. The NetworkGenerationChecker gets the same
     * phoneStateRepo, so generation checks follow that subscription.
     */
    fun buildSnapshot(
        telephonyManager: TelephonyManager?,
        phoneStateRepo: TelephonyPhoneStateRepo,
        sdkVersion: Int,
    ): NetworkSnapshot {
        return NetworkSnapshot(
            components.deviceSdk(),
            components.permissionChecker(),
            telephonyManager,
            components.cellInfoRepository(),
            components.subscriptionRepository(),
            phoneStateRepo,
            components.networkStateRepository(),
            with(components.networkGenerationCheckerConfig()) {
                // with makes the checker config the receiver, so maxTelephonyRat and the other
                // arguments are read from networkGenerationCheckerConfig().
                NetworkGenerationChecker(
                    phoneStateRepo,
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
        // isDefaultDataSubscription gives a nullable Boolean, and == true counts null as no match.
        // If no entry matches, the provider's default manager is used, and it may itself be null.
        val defaultDataTelephonyManager: TelephonyManager? =
            components.telephonyManagerProvider().activeSubscriptionIdTelephonyManagerPair.entries.find { (subId, _) ->
                components.subscriptionRepository().isDefaultDataSubscription(subId) == true
            }?.value ?: components.telephonyManagerProvider().defaultTelephonyManager
        return if (defaultDataTelephonyManager != null) {
            // The chosen default-data manager is also the reference that selectSubscription
            // compares each repo against.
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
            // With no manager at all, the first phone state repo is used without any check.
            // first() throws if components supply an empty list.
            buildSnapshot(
                components.telephonyManagerProvider().defaultTelephonyManager,
                components.telephonyPhoneStateRepos().first(),
                components.sdkVersion()
            )
        }
    }

    /**
     * Returns the first repo, in list order, whose snapshot read through its own TelephonyManager
     * agrees on all eleven SIM and network fields with a snapshot of the same repo read through
     * defaultTelephonyManager. For example, with two repos where only the second agrees on every
     * field, the first fails the check and the second is returned.
     */
    fun selectSubscription(
        sdkVersion: Int,
        defaultTelephonyManager: TelephonyManager?,
        list: List<TelephonyPhoneStateRepo>
    ): TelephonyPhoneStateRepo {
        list.forEach {
            // Both snapshots share the repo, so any difference comes only from which
            // TelephonyManager is queried.
            val defaultSnapshot = buildSnapshot(defaultTelephonyManager, it, sdkVersion)
            val ownSnapshot = buildSnapshot(it.telephonyManager, it, sdkVersion)
            // A null defaultTelephonyManager never matches, so each repo still costs two snapshot
            // builds before the fallback. simCountryIso is read directly from each manager rather
            // than through a snapshot method.
            if (defaultTelephonyManager != null && defaultSnapshot.simState() == ownSnapshot.simState() &&
                defaultSnapshot.telephonyManager?.simCountryIso == ownSnapshot.telephonyManager?.simCountryIso &&
                defaultSnapshot.simOperator() == ownSnapshot.simOperator() &&
                defaultSnapshot.simOperatorName() == ownSnapshot.simOperatorName() &&
                defaultSnapshot.networkType() == ownSnapshot.networkType() &&
                defaultSnapshot.phoneType() == ownSnapshot.phoneType() &&
                defaultSnapshot.dataNetworkType() == ownSnapshot.dataNetworkType() &&
                defaultSnapshot.networkOperator() == ownSnapshot.networkOperator() &&
                defaultSnapshot.networkOperatorName() == ownSnapshot.networkOperatorName() &&
                defaultSnapshot.dataState() == ownSnapshot.dataState() &&
                defaultSnapshot.networkCountryIso() == ownSnapshot.networkCountryIso()
            ) {
                return it
            }
        }
        // Every repo was compared against defaultTelephonyManager without a match, or it is null;
        // first() throws when the list is empty.
        return list.first() // Fallback when no subscription matches
    }
}
