package com.tordato.countryradios.remoteconfig.nearme

data class NearMePopupRemoteConfig(
    val popupLocation: NearMePopupLocation,
    val showAtSession: Int
) {
    val doNotShow: Boolean get() = popupLocation == NearMePopupLocation.DO_NOT_SHOW

    companion object {
        /**
         * Without remote settings the popup is shown after play from the first session, since
         * showAtSession 0 always passes the session check.
         */
        val DEFAULT = NearMePopupRemoteConfig(
            popupLocation = NearMePopupLocation.AFTER_PLAY,
            showAtSession = 0
        )
    }
}
