/*
 * Supplies the trigger source for power events. It reports the POWER_STATE_TRIGGER type and the
 * connected and disconnected events it covers. It can also poll the current charging state from
 * the battery broadcast without keeping a receiver registered.
 */
package com.welnevo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final
class ChargingStateTrigger extends TriggerDataSource {

    public TriggerType triggerType;

    public final Context context;

    public final List powerEvents;

    public
    ChargingStateTrigger(Context context) {
        this.context = context;
        this.triggerType = TriggerType.POWER_STATE_TRIGGER;
        this.powerEvents = CollectionsKt.listOf(new CallState[]{CallState.POWER_CONNECTED, CallState.POWER_DISCONNECTED});
    }

    @Override
    public final
    TriggerType getTriggerType() {
        return this.triggerType;
    }


    @Override
    public final
    List getStates() {
        return this.powerEvents;
    }

    public final
    boolean isCharging() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // A null receiver makes registerReceiver return the last sticky ACTION_BATTERY_CHANGED
        // intent without registering anything, so nothing needs unregistering. The result can be
        // null, which leaves status at -1.
        Intent batteryStatus = this.context.registerReceiver(null, filter);

        int status = -1;
        if (batteryStatus != null) {
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }

        // A full battery counts as charging. An unknown status of -1 gives false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
