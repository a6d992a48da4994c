package com.garlano.ituner.usecases.playables.suggestions

/**
 * The remote setting NOTIF_WIDGET_ITEMS: the delay before the notification, and for each of its four
 * positions the sources to try in order.
 */
data class SuggestionsRemoteData(val scheduleDelaySeconds: Int, val positions: List<List<ItemType>>) {

    /**
     * One source to try for a position. CustomPlayable names a particular playable by its id.
     */
    sealed class ItemType {
        object Tops : ItemType()
        object Recent : ItemType()
        object Favorite : ItemType()
        object Recommended : ItemType()
        data class CustomPlayable(val id: Long) : ItemType()
    }
}
