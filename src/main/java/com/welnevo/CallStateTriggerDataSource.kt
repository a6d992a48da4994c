package com.welnevo

import android.telephony.TelephonyManager

class CallStateTriggerDataSource(
    private val telephonyManagers: TelephonyManagerProvider,
    private val configProvider: SdkConfigRepo,
    private val deviceStateChecker: DeviceStateChecker,
    private val appEnvironment: AppEnvironment
) : TriggerDataSource() {

    override var triggerType: TriggerType = TriggerType.CALL_STATE_TRIGGER
    override val states: List<CallState> = listOf(CallState.ON_CALL, CallState.NOT_ON_CALL)

    /**
     * True if any telephony manager reports off-hook or ringing; all managers are checked and each
     * is logged.
     */
    private fun isOnCall(): Boolean {
        var isOnCall = false

        telephonyManagers.getTelephonyManagers().forEach {
            // When targeting API 31 or later the state is read only with permission, else treated
            // as idle.
            val callState = if (appEnvironment.isTargetSdk31OrAbove) {
                if (deviceStateChecker.canReadCallState()) it.value.callState else TelephonyManager.CALL_STATE_IDLE
            } else {
                // Below target API 31 read failures are caught and taken as idle, so one manager's error
                // never stops the check.
                try {
                    it.value.callState
                } catch (e: Exception) {
                    Logger2.error(
                        "CallStateTriggerDataSource",
                        e
                    )
                    // getCallState may throw; treat it as idle
                    TelephonyManager.CALL_STATE_IDLE
                }
            }
            val isManagerOnCall =
                callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING
            Logger2.debug("CallStateTriggerDataSource", "Checking if ${it.value} is on call: $isManagerOnCall")
            isOnCall = isOnCall or isManagerOnCall
        }
        return isOnCall
    }

    /**
     * Starts idle; only set from broadcast extras elsewhere.
     */
    private var lastCallState = TelephonyManager.EXTRA_STATE_IDLE

    fun isCallActive(): Boolean {
        // With the extended check, ringing or a live telephony query also counts as active;
        // otherwise only a stored off-hook state does.
        return if (configProvider.getTriggerConfig().callStateConfig.extendedCheckEnabled) {
            (lastCallState == TelephonyManager.EXTRA_STATE_OFFHOOK) or
                (lastCallState == TelephonyManager.EXTRA_STATE_RINGING) or
                isOnCall()
        } else {
            lastCallState == TelephonyManager.EXTRA_STATE_OFFHOOK
        }
    }
}
