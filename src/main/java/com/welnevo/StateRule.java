/*
 * Rule that matches one NetworkStateType against a NetworkSnapshot and reports the TriggerType
 * derived from that state type as its identifier. Each CONNECTED case compares the snapshot's
 * network generation for equality, and its DISCONNECTED partner returns the exact negation. The
 * mmWave and standalone pairs negate each other in the same way. The cellFilter argument is not
 * read.
 */
package com.welnevo;

import kotlin.NoWhenBranchMatchedException;

public final class StateRule extends AbstractRule {
    public final TriggerType identifier;
    public final NetworkStateType stateType;
    public final NetworkSnapshot snapshot;

    public StateRule(NetworkStateType stateType, NetworkSnapshot snapshot) {
        super(snapshot);
        this.stateType = stateType;
        this.snapshot = snapshot;
        // The identifier is derived once here, so getIdentifier always returns the same value for
        // this rule.
        this.identifier = stateType.toTriggerType();
    }

    @Override // com.welnevo.AbstractRule
    public final TriggerType getIdentifier() {
        return identifier;
    }

    @Override // com.welnevo.AbstractRule
    public final boolean matches(CellFilter cellFilter) {
        // The snapshot is read at call time. With a THREE_G generation, THREE_G_CONNECTED and
        // TWO_G_DISCONNECTED both return true, and FIVE_G_CONNECTED returns false.
        switch (stateType) {
            case TWO_G_CONNECTED:
                return this.snapshot.getNetworkGeneration() == NetworkGeneration.TWO_G;
            case TWO_G_DISCONNECTED:
                return this.snapshot.getNetworkGeneration() != NetworkGeneration.TWO_G;
            case THREE_G_CONNECTED:
                return this.snapshot.getNetworkGeneration() == NetworkGeneration.THREE_G;
            case THREE_G_DISCONNECTED:
                return this.snapshot.getNetworkGeneration() != NetworkGeneration.THREE_G;
            case FOUR_G_CONNECTED:
                return this.snapshot.getNetworkGeneration() == NetworkGeneration.FOUR_G;
            case FOUR_G_DISCONNECTED:
                return this.snapshot.getNetworkGeneration() != NetworkGeneration.FOUR_G;
            case FIVE_G_CONNECTED:
                return this.snapshot.getNetworkGeneration() == NetworkGeneration.FIVE_G;
            case FIVE_G_DISCONNECTED:
                return this.snapshot.getNetworkGeneration() != NetworkGeneration.FIVE_G;
            case FIVE_G_AVAILABLE:
                // Reads the device state rather than the generation, so it does not depend on
                // getNetworkGeneration returning FIVE_G.
                return this.snapshot.deviceState.isFiveGAvailable();
            case FIVE_G_MMWAVE_ENABLED:
                return this.snapshot.deviceState.mmWaveStatus.isEnabled();
            case FIVE_G_MMWAVE_DISABLED:
                return !this.snapshot.deviceState.mmWaveStatus.isEnabled();
            case FIVE_G_STANDALONE_CONNECTED:
                return this.snapshot.isFiveGStandalone();
            case FIVE_G_STANDALONE_DISCONNECTED:
                return !this.snapshot.isFiveGStandalone();
            default:
                // Reached only if a NetworkStateType constant has no case above; any new constant
                // needs its own case here.
                throw new NoWhenBranchMatchedException();
        }
    }
}
