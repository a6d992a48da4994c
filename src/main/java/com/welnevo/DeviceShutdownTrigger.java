/*
 * Trigger source of type DEVICE_SHUTDOWN_TRIGGER whose only reportable state is DEVICE_SHUTDOWN;
 * it overrides only the type and state accessors.
 */
package com.welnevo;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DeviceShutdownTrigger extends TriggerDataSource {

    public TriggerType triggerType = TriggerType.DEVICE_SHUTDOWN_TRIGGER;

    public final List states = CollectionsKt.listOf(CallState.DEVICE_SHUTDOWN);

    @Override
    public final TriggerType getTriggerType() {
        return this.triggerType;
    }

    @Override
    public final List getStates() {
        return this.states;
    }
}
