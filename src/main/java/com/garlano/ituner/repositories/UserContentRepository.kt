package com.garlano.ituner.repositories

import androidx.core.database.sqlite.transaction
import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries.FAVORITES
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries.RECENTS
import com.garlano.mytuner.dataprovider.helpers.EventsHelper

/**
 * The user's favorites and recents, highest position first. Each change is broadcast as
 * com.garlano.mytuner.events.USER_SELECTED_UPDATE, which the lists redraw on.
 */
class UserContentRepository(private val daoSession: DaoSession = MyApplication.instance.daoSession) {

    fun getFavorites(): List<UserSelectedEntity> = UserSelectedEntityQueries.list(daoSession, FAVORITES)

    /**
     * Filtering comes before take, so count caps radios only. For example, count 3 gives up to
     * three radios, even past podcasts higher in the list.
     */
    fun getFavoriteRadios(count: Int): List<UserSelectedEntity> =
        getFavorites().filter { it.selectable is Radio }.take(count)

    fun getRecents(): List<UserSelectedEntity> = UserSelectedEntityQueries.list(daoSession, RECENTS)

    fun getRecentRadios(count: Int): List<UserSelectedEntity> =
        getRecents().filter { it.selectable is Radio }.take(count)

    /**
     * Adds the item on top of the favorites, or removes it from them; true when it is a favorite now.
     */
    fun toggleFavorite(item: UserSelectable): Boolean {
        // The item is added only when it is not already a favorite; the result says which way it
        // went.
        val add = !UserSelectedEntityQueries.isFavorite(daoSession, item)
        if (add) {
            // nextPosition places the item above every current favorite, since the highest
            // position comes first.
            UserSelectedEntityQueries.put(daoSession, FAVORITES, item, UserSelectedEntityQueries.nextPosition(daoSession, FAVORITES))
        } else {
            UserSelectedEntityQueries.remove(daoSession, FAVORITES, item)
        }
        notifyChanged()
        return add
    }

    /**
     * Puts the item on top of the recents: the player calls this when it starts playing one.
     */
    fun addRecent(item: UserSelectable) {
        // nextPosition places the item above every current recent.
        UserSelectedEntityQueries.put(daoSession, RECENTS, item, UserSelectedEntityQueries.nextPosition(daoSession, RECENTS))
        notifyChanged()
    }

    /**
     * Removes entitiesToRemove from the favorites and saves the others at their positions, at once.
     */
    fun changeFavorites(entitiesToRemove: List<UserSelectedEntity>, entities: List<UserSelectedEntity>) {
        // Removes and puts commit together or not at all; the broadcast goes out only after the
        // commit.
        daoSession.writableDatabase.transaction {
            entitiesToRemove.forEach { UserSelectedEntityQueries.remove(daoSession, FAVORITES, it.selectable) }
            // Each entity keeps the position that it carries, so the caller sets the new order.
            entities.forEach { UserSelectedEntityQueries.put(daoSession, FAVORITES, it.selectable, it.position) }
        }
        notifyChanged()
    }

    private fun notifyChanged() {
        // Sent after every write, so the lists redraw even when nothing changed.
        EventsHelper.sendEvent(MyApplication.instance, "com.garlano.mytuner.events.USER_SELECTED_UPDATE")
    }
}
