package com.tordato.countryradios.common.usecases

/**
 * Marks whether the play that was asked for last came from the user's tap.
 */
object ClickedPlayUseCase {

    /**
     * Volatile, so a read on another thread sees the latest write.
     */
    @Volatile
    var lastPlayWasClicked = false
        private set

    operator fun invoke(clicked: Boolean) {
        lastPlayWasClicked = clicked
    }
}
