/*
 * Fires its trigger when cellular connectivity changes. Network callbacks from
 * TelephonyStateProvider become a CELLULAR_CONNECTED_STATE_UPDATED notification on the
 * StateUpdateNotifier, and this object is registered with that notifier in the constructor. Its
 * onStateUpdated then calls trigger(). The telephony subscription follows the trigger listener: it
 * is added when a listener is set and removed when the listener is cleared to null.
 */
package com.welnevo;

import android.net.Network;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CellularConnectionTrigger extends TriggerDataSource implements TelephonyStateProvider.Listener, StateUpdateListener {

    public TriggerListenerHolder.Listener listener;

    public final TelephonyStateProvider telephonyStateProvider;

    public final StateUpdateNotifier stateUpdateNotifier;

    public TriggerType triggerType;

    /**
     * The two states this trigger can report, connected and disconnected, which getStates returns.
     */
    public final List states;

    public CellularConnectionTrigger(TelephonyStateProvider provider, StateUpdateNotifier notifier) {
        this.telephonyStateProvider = provider;
        this.stateUpdateNotifier = notifier;
        this.triggerType = TriggerType.CELLULAR_CONNECTED_STATE_TRIGGER;
        this.states = CollectionsKt.listOf(CallState.CELLULAR_CONNECTED, CallState.CELLULAR_DISCONNECTED);
        notifier.register(this);
    }

    @Override
    public final void onStateUpdated() {
        trigger();
    }

    @Override
    public final TriggerListenerHolder.Listener getTriggerListener() {
        return this.listener;
    }

    @Override
    public final TriggerType getTriggerType() {
        return this.triggerType;
    }

    @Override
    public final List getStates() {
        return this.states;
    }

    @Override
    public final void onNetworkChanged(Network network) {
        // This does not call trigger() directly; it sends the update through the shared notifier,
        // where this object was registered at construction.
        this.stateUpdateNotifier.notifyUpdate(StateUpdateType.CELLULAR_CONNECTED_STATE_UPDATED);
    }

    @Override
    public final void setTriggerListener(TriggerListenerHolder.Listener listener) {
        this.listener = listener;
        if (listener == null) {
            this.telephonyStateProvider.removeListener(this);
        } else {
            this.telephonyStateProvider.addListener(this);
        }
    }
}
