package com.tordato.countryradios.screens.common

/**
 * App-wide changes that a screen hands on to its lists: the list/grid setting or a favorite or
 * recent changed.
 */
sealed class UiGenericEvent {
    /**
     * These carry no data; each is only a signal to redraw.
     */
    object ListPresentationTypeChanged : UiGenericEvent()
    object UserSelectableChanged : UiGenericEvent()
}
