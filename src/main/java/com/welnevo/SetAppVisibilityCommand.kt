package com.welnevo

/**
 * Sets the visibility of the app on the app visibility repository and notifies its
 * listeners that the app became visible or hidden.
 */
internal data class SetAppVisibilityCommand(
    val serviceLocator: SdkComponents, val appVisible: Boolean
) : ScheduledTask {

    override fun run() {
        Logger.debug("SetAppOpenCommand", "Set App is visible to $appVisible")

        with(serviceLocator.appVisibilityRepository()) {
            // The flag is set before listeners run, so they read the new state. hasBeenVisible and
            // hasBeenHidden are only ever set to true here.
            isVisible = appVisible
            if (isVisible) {
                hasBeenVisible = true
                // Listeners are called while holding the lock, so the list cannot change
                // mid-iteration.
                synchronized(listeners) {
                    listeners.forEach { listener ->
                        listener.onVisible()
                    }
                }
            } else {
                hasBeenHidden = true
                synchronized(listeners) {
                    for (listener in listeners) {
                        listener.onHidden()
                    }
                }
            }
        }
    }
}
