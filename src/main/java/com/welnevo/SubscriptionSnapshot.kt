/*
 * Derives 5G status, a numeric mobile network type and a network generation from one phone state
 * repo's service state and display info. The service state is parsed with a config-supplied
 * pattern, and the optional fallback is asked when that gives nothing usable. That NR state feeds
 * getMobileNetworkType and getNetworkGeneration. is5gNetwork instead parses the raw service state
 * string with the parser's own patterns. Config and repo values are read on every call, so results
 * follow their latest state.
 */
package com.welnevo

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

class SubscriptionSnapshot(
    private val phoneStateRepo: TelephonyPhoneStateRepo,
    private val serviceStateParser: ServiceStateParser,
    private val configProvider: SdkConfigRepo,
    private val deviceCapabilities: ClientPolicy,
    private val serviceStateFallback: ServiceStateFallback?,
) {

    fun getServiceStateNetworkType(): Int? {
        var nrState = serviceStateParser.parseNrState(
            phoneStateRepo.serviceState,
            configProvider.getSdkConfig().serviceStateConfig.nrStatePattern
        )
        // A null or negative parse counts as unusable; the fallback's answer is returned as is,
        // even when it is also null or negative.
        if ((nrState == null || nrState < 0) && serviceStateFallback != null) {
            nrState = serviceStateFallback.getNrState(phoneStateRepo.serviceState)
        }
        return nrState
    }

    /**
     * use serviceState to check if we are on 5G network or not.
     */
    fun is5gNetwork(): Boolean {
        // Null when the repo holds no service state, which makes the status check fail and skips
        // the string parse of the range below.
        val serviceStateRawString = phoneStateRepo.serviceState?.toString()
        // Checks run in order and the first match returns true: a parsed NR status of 2, then a
        // frequency range of 4, then the display override.
        when {
            serviceStateRawString?.let { stateRawString ->
                serviceStateParser.parseValue(stateRawString, ServiceStateParser.NR_STATUS_PATTERN)
            } == 2 -> {
                return true
            }

            else -> {
                var newOverrideNetworkType: Int? = null
                // The fallback is used only when the device has the service state API and a
                // fallback exists. Otherwise the range is parsed from the raw string, giving null
                // when there is no service state.
                val overrideNetworkTypeInt: Int? =
                    if (deviceCapabilities.hasServiceStateApi() && serviceStateFallback != null) {
                        serviceStateFallback.getNrFrequencyRange(phoneStateRepo.serviceState)
                    } else {
                        serviceStateRawString?.let { stateRawString ->
                            serviceStateParser.parseValue(stateRawString, ServiceStateParser.NR_FREQUENCY_RANGE_PATTERN)
                        }
                    }

                if (overrideNetworkTypeInt == 4) {
                    return true
                }

                // Absent display info leaves the override null, which matches neither condition
                // below.
                phoneStateRepo.displayInfo?.run {
                    newOverrideNetworkType = overrideNetworkType
                }
                // MMWAVE always counts as 5G here, NR_ADVANCED only when nrAdvancedCheckMode is 0,
                // and plain NR_NSA never does.
                if (newOverrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
                    || (configProvider.getSdkConfig().serviceStateConfig.nrAdvancedCheckMode == 0 &&
                        newOverrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED)
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns a numeric code; for example, TYPE_MOBILE with an LTE subtype, no display override
     * and no connected NR state gives 5. A display override wins over everything, even for a
     * non-mobile connection type.
     */
    fun getMobileNetworkType(networkInfo: NetworkInfo): Int {
        val type = networkInfo.type
        Logger2.debug("NetworkGenerationChecker", "getMobileNetworkSpecificType: $type")

        // 5G display overrides take precedence over the connection type
        when (phoneStateRepo.displayInfo?.overrideNetworkType) {
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> return 9
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA -> return 10
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE -> return 11
        }

        return when {
            // A connected NR state gives 9 whatever the connection type, so it is checked before
            // the type branches.
            getServiceStateNetworkType() == ServiceStateParser.NrState.CONNECTED.value -> {
                9
            }

            type == ConnectivityManager.TYPE_MOBILE
                || type == ConnectivityManager.TYPE_MOBILE_DUN
                || type == ConnectivityManager.TYPE_MOBILE_HIPRI -> when (
                networkInfo.subtype
            ) {

                TelephonyManager.NETWORK_TYPE_LTE -> 5

                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_IDEN,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 4

                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE -> 3

                TelephonyManager.NETWORK_TYPE_IWLAN -> 2

                // The NR subtype maps to 9 only when the device reports NR support, else 0.
                TelephonyManager.NETWORK_TYPE_NR -> if (deviceCapabilities.isNrSupported()) 9 else 0

                else -> 6
            }

            type == ConnectivityManager.TYPE_ETHERNET -> 7

            // Wi-Fi returns 2, the same value as the IWLAN subtype.
            type == ConnectivityManager.TYPE_WIFI -> 2

            type == ConnectivityManager.TYPE_WIMAX -> 5

            else -> 8
        }
    }


    /**
     * Return the general network generation (2G, 3G, 4G, 5G) for the given telephony network type.
     * A connected 5G service state or a 5G display override always yields FIVE_G.
     * Unknown types give NetworkGeneration.UNKNOWN.
     *
     * @return [NetworkGeneration]
     */
    fun getNetworkGeneration(telephonyManagerType: Int): NetworkGeneration {
        Logger2.debug(
            "NetworkGenerationChecker",
            "connection type checker: $telephonyManagerType"
        )
        // Null display info yields a null override that matches none of the three NR overrides, so
        // the type lookup decides; for example, NETWORK_TYPE_GSM then gives TWO_G.
        return if (getServiceStateNetworkType() == ServiceStateParser.NrState.CONNECTED.value) {
            NetworkGeneration.FIVE_G
        } else if (phoneStateRepo.displayInfo?.overrideNetworkType.let { newOverrideNetworkType ->
                newOverrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED ||
                    newOverrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                    newOverrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
            }) {
            NetworkGeneration.FIVE_G
        } else when (telephonyManagerType) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> NetworkGeneration.UNKNOWN
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA
            -> NetworkGeneration.THREE_G

            TelephonyManager.NETWORK_TYPE_GSM,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> NetworkGeneration.TWO_G

            TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkGeneration.IWLAN
            // 19 is NETWORK_TYPE_LTE_CA, which is hidden in the SDK
            19,
            TelephonyManager.NETWORK_TYPE_LTE -> NetworkGeneration.FOUR_G
            TelephonyManager.NETWORK_TYPE_NR -> NetworkGeneration.FIVE_G
            else -> NetworkGeneration.UNKNOWN
        }
    }
}
