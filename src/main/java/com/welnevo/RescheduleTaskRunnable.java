/*
 * When run, dispatches RESCHEDULE_TASK_COMMAND_TRIGGER through the trigger dispatcher that
 * SdkComponents returns at that moment.
 */
package com.welnevo;

public final class RescheduleTaskRunnable implements ScheduledTask {

    public final SdkComponents sdkComponents;

    public RescheduleTaskRunnable(SdkComponents sdkComponents) {
        this.sdkComponents = sdkComponents;
    }

    @Override
    public final void run() {
        this.sdkComponents.getTriggerDispatcher().dispatch(TriggerType.RESCHEDULE_TASK_COMMAND_TRIGGER);
    }
}
