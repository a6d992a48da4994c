package com.tordato.countryradios.remoteconfig.nearme

/**
 * Where the location permission popup shows; [code] is the remote popup_location value.
 */
enum class NearMePopupLocation(val code: Int) {
    /**
     * Each code must match the number sent as the remote popup_location value.
     */
    DO_NOT_SHOW(0),
    SHOW_AT_MAIN_ACTIVITY(1),
    SHOW_AT_TAB_NEAR_ME(2),
    AFTER_PLAY(3),
}
