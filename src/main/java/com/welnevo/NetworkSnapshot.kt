/*
 * Reads the current cellular state from the TelephonyManager, the cell info list, the cached
 * service state and the preferred-APN content provider, and returns each value or null (or a fixed
 * default) when the API level, a permission or a missing manager rules it out. Most per-radio
 * getters fetch a fresh cell list through getCellInfoList and pick the first registered cell of
 * one technology with the list extensions at the end. Because each getter queries again, two
 * getters called one after the other can read different cell lists. phoneStateRepo supplies the
 * service state and owns the cell-info listener set, which is guarded by its lock.
 */
package com.welnevo

import android.content.ContentResolver
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthWcdma
import android.telephony.NetworkRegistrationInfo
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import java.util.Locale
import java.util.regex.Pattern

class NetworkSnapshot(
    val deviceCapabilities: ClientPolicy,
    val featureFlags: AppEnvironment,
    val telephonyManager: TelephonyManager?,
    val phoneState: DeviceStateChecker,
    val subscriptionMapper: ConfigProvider,
    val phoneStateRepo: TelephonyPhoneStateRepo?,
    val networkTypeResolver: TelephonyStateProvider,
    val nrStateProvider: NetworkGenerationChecker,
    val cellInfoSource: LocationProvider,
    val subscriptionId: Int,
    val nrArfcnRange: ServiceSettings,
    val contentResolver: ContentResolver,
    val packageManager: PackageManager,
    val connectivityManager: ConnectivityManager
) {

    // Matches the carrier aggregation flag as printed in a service state dump.
    val carrierAggregationPattern: Pattern = Pattern.compile(
        "(mIsUsingCarrierAggregation|isUsingCarrierAggregation|IsUsingCarrierAggregation)" +
                "\\s*=\\s*(true|false)"
    )

    /**
     * Returns the carrier APN name, or null when the SIM is absent or unknown, the API is below
     * 18, no subscription id is set, or the name is empty.
     */
    fun getApn(): String? {
        val simState: Int = getSimState()
        var carrierApn: String? = null
        // if SIM_STATE_ABSENT or SIM_STATE_UNKNOWN, return
        if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) return null
        try {
            carrierApn = when {
                // From API 30 on, the APN comes from the extra info of the active network rather
                // than from the content provider.
                deviceCapabilities.isAtLeastApi30() -> connectivityManager.activeNetworkInfo?.extraInfo
                deviceCapabilities.isAtLeastApi18() -> if (subscriptionId > -1) {
                    val uriString =
                        String.format(Locale.ENGLISH, "subId/%d", subscriptionId)
                    val uri = Uri.withAppendedPath(
                        Uri.parse("content://telephony/carriers/preferapn"), uriString
                    )
                    val projection = arrayOf("apn")
                    // use closes the cursor even on failure. Only the apn column of the first row
                    // is read, and an empty cursor gives null.
                    contentResolver.query(
                        uri, projection, null, null, null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndex("apn")) else null
                    }
                } else {
                    null
                }
                else -> null
            }
        } finally {
            // Returning from finally turns an empty APN into null. If the try block threw,
            // carrierApn is still null, so no return happens here and the exception reaches the
            // caller.
            if (!carrierApn.isNullOrEmpty()) {
                return carrierApn
            }
        }
        return null
    }

    /**
     * Shared by every CDMA and EVDO signal getter. Each call fetches the cell list again.
     */
    private fun getCdmaSignalStrength(): CellSignalStrengthCdma? {
        return getCellInfoList().findCdmaSignalStrength()
    }

    fun getCdmaAsuLevel(): Int? {
        return getCdmaSignalStrength()?.asuLevel
    }

    fun getCdmaBasestationId(): Int? {
        return getCellInfoList().findCdmaCellIdentity()?.basestationId
    }

    fun getCdmaDbm(): Int? {
        return getCdmaSignalStrength()?.cdmaDbm
    }

    fun getCdmaEcio(): Int? {
        return getCdmaSignalStrength()?.cdmaEcio
    }

    fun getCdmaLatitude(): Int? {
        return getCellInfoList().findCdmaCellIdentity()?.latitude
    }

    fun getCdmaLongitude(): Int? {
        return getCellInfoList().findCdmaCellIdentity()?.longitude
    }

    fun getCdmaLevel(): Int? {
        return getCdmaSignalStrength()?.cdmaLevel
    }

    fun getCdmaNetworkId(): Int? {
        return getCellInfoList().findCdmaCellIdentity()?.networkId
    }

    fun getCdmaSystemId(): Int? {
        return getCellInfoList().findCdmaCellIdentity()?.systemId
    }

    fun getCellBandwidthsString(): String? {
        // cellBandwidths needs API 28. A missing repo or service state also gives null.
        if (!deviceCapabilities.isAtLeastApi28()) return null

        val cellBandwidth =
            phoneStateRepo?.serviceState?.cellBandwidths

        // An array of 20000 and 10000 prints as "[20000, 10000]".
        return cellBandwidth?.contentToString()
    }

    /**
     * Every cell-based getter goes through here, so each of them sees a freshly fetched list.
     */
    fun getCellInfoList(): List<CellInfo> {
        return cellInfoSource.getAllCellInfo(telephonyManager)
    }

    fun getDataActivity(): Int {
        return telephonyManager?.dataActivity ?: TelephonyManager.DATA_ACTIVITY_NONE
    }

    /**
     * Carrier privileges alone suffice on any API level. READ_PHONE_STATE needs API 24. A null
     * privilege answer counts as no privileges.
     */
    fun getDataNetworkType(): Int {
        return if (telephonyManager != null) {
            when {
                phoneState.hasCarrierPrivileges() == true -> telephonyManager.dataNetworkType
                phoneState.hasReadPhoneStatePermission() && deviceCapabilities.isAtLeastApi24() -> telephonyManager.dataNetworkType
                else -> TelephonyManager.NETWORK_TYPE_UNKNOWN
            }
        } else TelephonyManager.NETWORK_TYPE_UNKNOWN
    }

    fun getDataState(): Int {
        return try {
            telephonyManager?.dataState ?: TelephonyManager.DATA_UNKNOWN
        } catch (securityException: SecurityException) {
            // This should not happen normally, but some devices will throw an exception here.
            Logger.log(
                "Telephony",
                securityException,
                "SecurityException - this should not happen normally, but some devices will throw an exception here."
            )
            TelephonyManager.DATA_UNKNOWN
        }
    }

    /**
     * Lists each reason code for which data is disabled. Returns null unless isMobileDataUsable
     * holds.
     */
    fun getDataDisabledReasons(): String? {
        if (!isMobileDataUsable()) return null

        val result: MutableList<Int> = ArrayList()

        try {
            for (reason in ReasonCodes.dataEnabledReasons) {
                // Comparing against false means a null manager adds nothing, which gives "[]". If
                // reasons 0 and 2 are disabled, the result is "[0, 2]".
                if (false == telephonyManager?.isDataEnabledForReason(reason)) result.add(reason)
            }
        } catch (_: IllegalStateException) {
            // An IllegalStateException drops any reasons collected so far.
            return null
        }

        return result.toString()
    }

    fun getEquivalentHomePlmns(): String? {
        return try {
            if (deviceCapabilities.isAtLeastApi31() && phoneState.hasReadPhoneStatePermission()) {
                // PLMNs 310260 and 310490 join to "[310260,310490]". An empty or null list gives
                // null, and any exception is logged and gives null.
                val plmns = telephonyManager?.equivalentHomePlmns.orEmpty()

                if (plmns.isNotEmpty()) plmns.joinToString(prefix = "[", separator = ",", postfix = "]")
                else
                    null
            } else null
        } catch (e: Exception) {
            Logger.log("Telephony", e)
            null
        }
    }

    fun getEvdoDbm(): Int? {
        return getCdmaSignalStrength()?.evdoDbm
    }

    fun getEvdoEcio(): Int? {
        return getCdmaSignalStrength()?.evdoEcio
    }

    fun getEvdoLevel(): Int? {
        return getCdmaSignalStrength()?.evdoLevel
    }

    fun getEvdoSnr(): Int? {
        return getCdmaSignalStrength()?.evdoSnr
    }

    fun getGroupIdLevel1(): String? {
        // The group id is read only when the SIM is ready and READ_PHONE_STATE is held.
        return if (deviceCapabilities.isAtLeastApi18() && phoneState.hasReadPhoneStatePermission() && getSimState() == TelephonyManager.SIM_STATE_READY) {
            telephonyManager?.groupIdLevel1
        } else {
            null
        }
    }

    /**
     * arfcn and bsic exist only from API 24, so older devices get null.
     */
    fun getGsmArfcn(): Int? {
        return if (deviceCapabilities.isAtLeastApi24()) {
            getCellInfoList().findGsmCellIdentity()?.arfcn
        } else {
            null
        }
    }

    fun getGsmAsuLevel(): Int? {
        return getCellInfoList().findGsmSignalStrength()?.asuLevel
    }

    fun getGsmBsic(): Int? {
        return if (deviceCapabilities.isAtLeastApi24()) getCellInfoList().findGsmCellIdentity()?.bsic
        else null
    }

    /**
     * From API 18 the CID comes from the registered GSM cell.
     */
    fun getGsmCid(): Int? {
        return if (deviceCapabilities.isAtLeastApi18()) {
            getCellInfoList().findGsmCellIdentity()?.cid
        } else {
            // fallback through the legacy CellLocation API
            val cellLocation = telephonyManager?.cellLocation
            // Below API 18 the legacy cell location is used, and only when fine location
            // permission is held and the location is a GSM one.
            val gsmCellLocation: GsmCellLocation? =
                if (phoneState.hasFineLocationPermission() && cellLocation is GsmCellLocation) cellLocation
                else null
            gsmCellLocation?.cid
        }
    }

    fun getGsmDbm(): Int? {
        return getCellInfoList().findGsmSignalStrength()?.dbm
    }

    fun getGsmLac(): Int? {
        return getCellInfoList().findGsmCellIdentity()?.lac
    }

    fun getGsmLevel(): Int? {
        return getCellInfoList().findGsmSignalStrength()?.level
    }

    fun getGsmMcc(): Int? {
        return getCellInfoList().findGsmCellIdentity()?.mcc
    }

    fun getGsmMnc(): Int? {
        return getCellInfoList().findGsmCellIdentity()?.mnc
    }

    fun getLteAsuLevel(): Int? {
        return getCellInfoList().findLteSignalStrength()?.asuLevel
    }

    fun getLteCi(): Int? {
        return getCellInfoList().findLteCellIdentity()?.ci
    }

    /**
     * Reports the connection status of the first registered LTE cell. This needs API 28.
     */
    fun getLteConnectionStatus(): Int? {
        if (!deviceCapabilities.isAtLeastApi28()) return null

        return getCellInfoList().find { cellInfo -> cellInfo is CellInfoLte && cellInfo.isRegistered }
            ?.cellConnectionStatus
    }

    fun getLteDbm(): Int? {
        return getCellInfoList().findLteSignalStrength()?.dbm
    }

    fun getLteEarfcn(): Int? {
        return if (deviceCapabilities.isAtLeastApi24()) {
            getCellInfoList().findLteCellIdentity()?.earfcn
        } else {
            null
        }
    }

    fun getLteLevel(): Int? {
        return getCellInfoList().findLteSignalStrength()?.level
    }

    fun getLteMcc(): Int? {
        return getCellInfoList().findLteCellIdentity()?.mcc
    }

    fun getLteMnc(): Int? {
        return getCellInfoList().findLteCellIdentity()?.mnc
    }

    fun getLtePci(): Int? {
        return getCellInfoList().findLteCellIdentity()?.pci
    }

    fun getLteRsrq(): Int? {
        // rsrq and rssnr are read only from API 26.
        return if (deviceCapabilities.isAtLeastApi26()) getCellInfoList().findLteSignalStrength()?.rsrq
        else null
    }

    fun getLteRssnr(): Int? {
        return if (deviceCapabilities.isAtLeastApi26()) getCellInfoList().findLteSignalStrength()?.rssnr
        else null
    }

    fun getLteTac(): Int? {
        return getCellInfoList().findLteCellIdentity()?.tac
    }

    fun getLteTimingAdvance(): Int? {
        return getCellInfoList().findLteSignalStrength()?.timingAdvance
    }

    fun getManufacturerCode(): String? {
        return if (deviceCapabilities.isAtLeastApi29()) telephonyManager?.manufacturerCode
        else null
    }

    fun getNetworkCountryIso(): String? {
        // Below API 30 the default country ISO is used. From 30 on, the subscription is mapped to
        // a slot and the per-slot ISO is read. The default ISO is used when the slot or the
        // per-slot value is null.
        return if (!deviceCapabilities.isAtLeastApi30()) telephonyManager?.networkCountryIso else subscriptionMapper.getSlotIndex(
            subscriptionId
        )?.let { telephonyManager?.getNetworkCountryIso(it) } ?: telephonyManager?.networkCountryIso
    }

    fun getNetworkOperator(): String? {
        return telephonyManager?.networkOperator
    }

    fun getNetworkRegistrationInfoList(): List<NetworkRegistrationInfo> {
        // Below API 30, or without a service state, the result is an empty list, never null.
        return if (deviceCapabilities.isAtLeastApi30()) phoneStateRepo?.serviceState?.networkRegistrationInfoList.orEmpty()
        else listOf()
    }

    /**
     * Picks the network type source in this order. First, with the feature flag on, API 29 or
     * higher and no phone-state access, a resolver that needs no permission is used. Second, on
     * API 30 with access, the data network type is used. Otherwise the legacy network type is
     * used.
     */
    fun getNetworkType(): Int {
        // Stays UNKNOWN when the manager is null in the last two branches.
        var result = TelephonyManager.NETWORK_TYPE_UNKNOWN
        // A null privilege answer counts as no privileges.
        val canReadPhoneState = phoneState.hasReadPhoneStatePermission() || phoneState.hasCarrierPrivileges() == true

        when {
            (featureFlags.networkTypeWithoutPermissionEnabled && deviceCapabilities.isAtLeastApi29() && !canReadPhoneState) ->
                networkTypeResolver.getNetworkType().let { result = it }
            (deviceCapabilities.isAtLeastApi30() && canReadPhoneState) ->
                telephonyManager?.dataNetworkType?.let { result = it }
            else ->
                telephonyManager?.networkType?.let { result = it }
        }
        return result
    }

    /**
     * True when any NR cell, registered or not, has an NR-ARFCN inside the configured inclusive
     * range.
     */
    fun isNrArfcnInRange(): Boolean {
        for (cellInfo in getCellInfoList()) {
            // NR cell info exists only from API 29, so on older devices every cell is skipped and
            // the result is false.
            if (!deviceCapabilities.isAtLeastApi29() || cellInfo !is CellInfoNr) {
                continue
            }
            // A range of 0..0 means no limit, so any NR cell matches. With no NR cell at all the
            // result is still false.
            if (nrArfcnRange.nrArfcnMin == 0L && nrArfcnRange.nrArfcnMax == 0L) return true
            // The cast is needed because cellIdentity is declared with the base identity type.
            val cellIdentity = cellInfo.cellIdentity as CellIdentityNr
            val nrarfcn = cellIdentity.nrarfcn
            // With min 620000 and max 680000, an NR-ARFCN of 632628 matches and returns true.
            if (nrarfcn.toLong() in nrArfcnRange.nrArfcnMin..nrArfcnRange.nrArfcnMax) return true
        }
        return false
    }

    /**
     * The service state value wins when it is NOT_RESTRICTED or CONNECTED. Otherwise the result
     * depends on whether the network type maps to the 5G generation.
     */
    fun isFiveGConnected(): Boolean {
        val networkType = getNetworkType()
        val serviceStateNetworkType = nrStateProvider.getServiceStateNetworkType()

        return if (serviceStateNetworkType == ServiceStateParser.RestrictionState.NOT_RESTRICTED.value ||
            serviceStateNetworkType == ServiceStateParser.RestrictionState.CONNECTED.value
        ) {
            true
        } else {
            nrStateProvider.getNetworkGeneration(networkType) == NetworkGeneration.FIVE_G
        }
    }

    fun isNetworkRoaming(): Boolean {
        return telephonyManager?.isNetworkRoaming == true
    }

    fun isDataCapable(): Boolean? {
        // Needs API 31 and the telephony data hardware feature. Otherwise the result is null.
        return if (deviceCapabilities.isAtLeastApi31() && packageManager.hasSystemFeature("android.hardware.telephony.data")) telephonyManager?.isDataCapable
        else null
    }

    fun isDataConnectionAllowed(): Boolean? {
        // Same gate as getDataDisabledReasons: API 31 plus carrier privileges or either
        // phone-state permission.
        return if (isMobileDataUsable()) telephonyManager?.isDataConnectionAllowed else null
    }

    fun isDataEnabled(): Boolean? {
        // Any one of the three access rights is enough. A null answer for privileges or the basic
        // permission counts as not granted.
        if (!phoneState.hasReadPhoneStatePermission() && phoneState.hasCarrierPrivileges() != true && phoneState.hasReadBasicPhoneStatePermission() != true) return null

        return if (deviceCapabilities.isAtLeastApi26()) telephonyManager?.isDataEnabled
        else null
    }

    fun isMobileDataUsable(): Boolean {
        // Carrier privileges or either phone-state permission is enough, and API 31 is always
        // required.
        return (phoneState.hasCarrierPrivileges() == true ||
                phoneState.hasReadPhoneStatePermission() || phoneState.hasReadBasicPhoneStatePermission() == true) && deviceCapabilities.isAtLeastApi31()
    }

    /**
     * Does nothing when there is no repo. The add is done under the repo's lock, so it does not
     * race with other users of the listener list.
     */
    fun addCellInfoListener(cellsInfoChangedListener: PhoneStateListenerHolder.CellInfoChangedListener) {
        val repo = phoneStateRepo ?: return

        synchronized(repo.CellsInfoChangedLock) {
            // Duplicates, judged by equals, are skipped and logged as a warning, so a listener is
            // held at most once.
            if (!repo.cellsInfoChangedListeners.contains(cellsInfoChangedListener)) {
                Logger.log(
                    "TelephonyPhoneStateRepo",
                    "addListener() adding CellsInfoChangedListener = $cellsInfoChangedListener"
                )

                repo.cellsInfoChangedListeners.add(cellsInfoChangedListener)
            } else {
                Logger.logWarning(
                    "TelephonyPhoneStateRepo",
                    "addListener() CellsInfoChangedListener already added = $cellsInfoChangedListener"
                )
            }
        }
    }

    fun getSimState(): Int {
        // A null manager reports UNKNOWN, which makes getApn return null.
        return (telephonyManager?.simState) ?: TelephonyManager.SIM_STATE_UNKNOWN
    }

    fun getSimOperator(): String? {
        return telephonyManager?.simOperator
    }

    /**
     * The capability check needs API 31. An IllegalStateException from the radio gives null.
     */
    fun getSlicingConfigSupported(): Boolean? = try {
        if (deviceCapabilities.isAtLeastApi31()) telephonyManager?.isRadioInterfaceCapabilitySupported(
            "CAPABILITY_SLICING_CONFIG_SUPPORTED"
        )
        else null
    } catch (_: IllegalStateException) {
        null
    }

    fun getActiveModemCount(): Int? {
        return if (deviceCapabilities.isAtLeastApi30()) telephonyManager?.activeModemCount else null
    }

    fun getPhoneCount(): Int {
        // Gives -1 below API 23 or when the manager is null.
        return if (deviceCapabilities.isAtLeastApi23()) telephonyManager?.phoneCount ?: -1
        else -1
    }

    /**
     * @return the premium capabilities available for purchase, or null if they cannot be read
     */
    fun getPremiumCapableSubIds(): String? {
        // Needs API 34 and carrier privileges.
        return if (!deviceCapabilities.isAtLeastApi34() || phoneState.hasCarrierPrivileges() != true) null
        else {
            val result = mutableListOf<Int>()

            try {
                for (capability in ReasonCodes.premiumCapabilities) {
                    // With a null manager nothing is added, and the result is "[]".
                    telephonyManager?.also {
                        if (it.isPremiumCapabilityAvailableForPurchase(capability)) result.add(
                            capability
                        )
                    }
                }
                return result.toString()
            } catch (exc: IllegalStateException) {
                Logger.log("Telephony", exc.message)

                // If the exception comes partway through, the capabilities found so far are still
                // returned. If none were found, the result falls through to null.
                if (result.isNotEmpty())
                    return result.toString()
            }

            null
        }
    }

    fun getServiceStateString() : String? {
        return phoneStateRepo?.serviceState?.toString()
    }

    fun getSimOperatorName(): String? {
        return telephonyManager?.simOperatorName
    }

    fun getSimSpecificCarrierId(): Int? {
        return if (deviceCapabilities.isAtLeastApi29()) telephonyManager?.simSpecificCarrierId
        else null
    }

    fun getSimSpecificCarrierIdName(): String? {
        // The carrier id and its name need API 29 for the SIM-specific form and API 28 for the
        // plain one.
        return if (deviceCapabilities.isAtLeastApi29()) telephonyManager?.simSpecificCarrierIdName as String?
        else null
    }

    fun getSimCarrierId(): Int? {
        return if (deviceCapabilities.isAtLeastApi28()) telephonyManager?.simCarrierId
        else null
    }

    fun getSimCarrierIdName(): String? {
        return if (deviceCapabilities.isAtLeastApi28()) telephonyManager?.simCarrierIdName as String?
        else null
    }

    fun getSupportedModemCount(): Int? {
        return if (deviceCapabilities.isAtLeastApi30()) telephonyManager?.supportedModemCount
        else null
    }

    fun getTypeAllocationCode(): String? {
        return if (deviceCapabilities.isAtLeastApi29()) telephonyManager?.typeAllocationCode
        else null
    }

    /**
     * Same gate as getDataNetworkType, but it returns null instead of UNKNOWN when the gate fails.
     */
    fun getVoiceNetworkType(): Int? {
        return if (telephonyManager != null) {
            when {
                phoneState.hasCarrierPrivileges() == true -> telephonyManager.voiceNetworkType
                phoneState.hasReadPhoneStatePermission() && deviceCapabilities.isAtLeastApi24() -> telephonyManager.voiceNetworkType
                else -> null
            }
        } else null
    }

    /**
     * The WCDMA helpers gate on API 18. Each call takes its own cell list, so the identity and the
     * signal can come from different fetches.
     */
    private fun getWcdmaCellIdentity(): CellIdentityWcdma? {
        return if (deviceCapabilities.isAtLeastApi18()) getCellInfoList().findWcdmaCellIdentity()
        else null
    }

    private fun getWcdmaSignalStrength(): CellSignalStrengthWcdma? {
        return if (deviceCapabilities.isAtLeastApi18()) getCellInfoList().findWcdmaSignalStrength()
        else null
    }

    fun getWcdmaAsuLevel(): Int? {
        return getWcdmaSignalStrength()?.asuLevel
    }

    fun getWcdmaCid(): Int? {
        return getWcdmaCellIdentity()?.cid
    }

    fun getWcdmaDbm(): Int? {
        return getWcdmaSignalStrength()?.dbm
    }

    fun getWcdmaLac(): Int? {
        return getWcdmaCellIdentity()?.lac
    }

    fun getWcdmaLevel(): Int? {
        return getWcdmaSignalStrength()?.level
    }

    fun getWcdmaMcc(): Int? {
        return getWcdmaCellIdentity()?.mcc
    }

    fun getWcdmaMnc(): Int? {
        return getWcdmaCellIdentity()?.mnc
    }

    fun getWcdmaPsc(): Int? {
        return getWcdmaCellIdentity()?.psc
    }

    fun getWcdmaUarfcn(): Int? {
        // uarfcn needs API 24.
        return if (deviceCapabilities.isAtLeastApi24()) getWcdmaCellIdentity()?.uarfcn
        else null
    }

    /**
     * Each finder returns a field of the first registered cell of its type, in list order, or null
     * when there is none. The cast cannot fail because the predicate already checked the type.
     */
    fun List<CellInfo>.findGsmSignalStrength(): CellSignalStrengthGsm? =
        (find { cellInfo -> cellInfo is CellInfoGsm && cellInfo.isRegistered } as CellInfoGsm?)?.cellSignalStrength

    fun List<CellInfo>.findGsmCellIdentity(): CellIdentityGsm? =
        (find { cellInfo -> cellInfo is CellInfoGsm && cellInfo.isRegistered } as CellInfoGsm?)?.cellIdentity

    /**
     * The WCDMA finders also return null below API 18, even when used directly on a list.
     */
    fun List<CellInfo>.findWcdmaSignalStrength(): CellSignalStrengthWcdma? =
        if (deviceCapabilities.isAtLeastApi18())
            (find { cellInfo -> cellInfo is CellInfoWcdma && cellInfo.isRegistered } as CellInfoWcdma?)?.cellSignalStrength
        else null

    fun List<CellInfo>.findWcdmaCellIdentity(): CellIdentityWcdma? =
        if (deviceCapabilities.isAtLeastApi18())
            (find { cellInfo -> cellInfo is CellInfoWcdma && cellInfo.isRegistered } as CellInfoWcdma?)?.cellIdentity
        else null

    fun List<CellInfo>.findLteCellIdentity(): CellIdentityLte? =
        (find { cellInfo -> cellInfo is CellInfoLte && cellInfo.isRegistered } as CellInfoLte?)?.cellIdentity

    fun List<CellInfo>.findLteSignalStrength(): CellSignalStrengthLte? =
        (find { cellInfo -> cellInfo is CellInfoLte && cellInfo.isRegistered } as CellInfoLte?)?.cellSignalStrength

    /**
     * CDMA identity and signal come from the same first registered CDMA cell only if the list is
     * unchanged between the two lookups.
     */
    fun List<CellInfo>.findCdmaCellIdentity(): CellIdentityCdma? =
        (find { cellInfo -> cellInfo is CellInfoCdma && cellInfo.isRegistered } as CellInfoCdma?)?.cellIdentity

    fun List<CellInfo>.findCdmaSignalStrength(): CellSignalStrengthCdma? =
        (find { cellInfo -> cellInfo is CellInfoCdma && cellInfo.isRegistered } as CellInfoCdma?)?.cellSignalStrength

}
