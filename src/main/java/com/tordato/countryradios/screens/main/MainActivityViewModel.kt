/*
 * Holds what screens ask MainActivity to do as a single LiveData of UserAction, with each method
 * replacing the last action. It also keeps two LiveData slots for deep-link content, which the
 * load methods fill and clearDeeplinkData empties. Favorite state is read once from the dao
 * session when a link is loaded.
 */
package com.tordato.countryradios.screens.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import timber.log.Timber

/**
 * isFavorite is a snapshot taken at load time.
 */
data class RadioDeeplinkInfo(val id: Long, val title: String, val isFavorite: Boolean)

/**
 * podcast is null when no row matched the id, and isFavorite is then false.
 */
data class PodcastDeeplinkInfo(val podcast: Podcast?, val isFavorite: Boolean)

/**
 * What the screens of MainActivity ask it to do, and the items that links open.
 */
class MainActivityViewModel(application: Application) : AndroidViewModel(application) {

    sealed interface UserAction {
        data class ClickedItem(val item: UserSelectable, val statisticsOpenSource: String?) : UserAction
        object ClickedSearchBar : UserAction
        data class DeeplinkSelectHomeTab(val tabKey: String?) : UserAction
        data class TooltipHighlightHomeTab(
            val message: String,
            val type: TooltipData.HighlightHomeTab,
            val preferenceName: String?,
        ) : UserAction
    }

    /**
     * Holds only the latest action; a new observer receives it again when it attaches.
     */
    private val _userActions = MutableLiveData<UserAction>()
    val userActions: LiveData<UserAction> = _userActions

    /** The statistics source and the radio of the link that is to play. */
    val deepLinkPlayRadio = MutableLiveData<Pair<String, RadioDeeplinkInfo>?>()

    /**
     * Set by loadPodcastInfo, and null after clearDeeplinkData.
     */
    val podcastInfo = MutableLiveData<PodcastDeeplinkInfo?>()

    fun userClickedItem(item: UserSelectable, statisticsOpenSource: String?) {
        _userActions.value = UserAction.ClickedItem(item, statisticsOpenSource)
    }

    fun userClickedSearchBar() {
        _userActions.value = UserAction.ClickedSearchBar
    }

    fun deeplinkSelectHomeTab(tabKey: String?) {
        _userActions.value = UserAction.DeeplinkSelectHomeTab(tabKey)
    }

    fun showTooltipHomeTab(message: String, type: TooltipData.HighlightHomeTab, preferenceName: String?) {
        _userActions.value = UserAction.TooltipHighlightHomeTab(message, type, preferenceName)
    }

    /**
     * Looks the link's radio up; a link by website slug has no radio to look up and is only logged.
     */
    fun loadRadioDeepLink(deeplink: AppProxyAction.PlayRadio, location: String) {
        // Null when the link has no id or when no radio with that id exists.
        val radio = deeplink.eitherRadioID?.let { Radio.get(it) }
        if (deeplink.eitherRadioID == null) Timber.d("Radio link by slug: ${deeplink.eitherWebsiteSlug}")
        // Null when there is no radio, so observers also get null for an unknown id.
        deepLinkPlayRadio.value = radio?.let { location to RadioDeeplinkInfo(it.id, it.title, isFavorite(it)) }
    }

    fun loadPodcastInfo(podcastId: Long) {
        // Takes the first row of the podcasts query by id, or null when there is none.
        val podcast = MyApplication.instance.daoSession.podcasts("id = ?", arrayOf(podcastId.toString())).firstOrNull()
        // The favorite lookup runs only when a podcast was found.
        podcastInfo.value = PodcastDeeplinkInfo(podcast, podcast != null && isFavorite(podcast))
    }

    fun clearDeeplinkData() {
        deepLinkPlayRadio.value = null
        podcastInfo.value = null
    }

    /**
     * Both link types use this same lookup in the shared dao session.
     */
    private fun isFavorite(item: UserSelectable) = UserSelectedEntityQueries.isFavorite(MyApplication.instance.daoSession, item)
}
