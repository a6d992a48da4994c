package com.tordato.countryradios.screens.main

import android.app.Activity
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation
import timber.log.Timber

/**
 * Checks the bottom bar item of the destination that shows, once the reordered menu is laid out.
 */
fun MainActivity.refreshBottomMenuState() {
    // With no current destination there is nothing to check.
    val destinationId = findNavController(R.id.nav_host_fragment).currentDestination?.id ?: return
    // Menu item ids equal destination ids. A destination with no item is left unchecked.
    binding.crBottombar.menu.findItem(destinationId)?.isChecked = true
}

/**
 * Back goes up the screens of a tab first; from a tab's first screen it goes to the start tab, and
 * from there it leaves the app.
 */
fun handleBackPress(navController: NavController, activity: Activity) {
    // True when a screen was popped inside the back stack, so nothing else happens.
    if (navController.popBackStack()) return
    // The start destination id is also the start tab's bottom bar item id.
    val startId = navController.graph.startDestination
    // Only MainActivity has the bar. Any other activity, or the start tab itself, finishes.
    if (navController.currentDestination?.id != startId && activity is MainActivity) {
        activity.binding.crBottombar.selectedItemId = startId
    } else {
        activity.finish()
    }
}

/**
 * What follows a play that started: the location popup where it is set to show after a play, and
 * the zapping goal.
 */
fun onPlayableStartSuccess(activity: MainActivity) {
    activity.checkShowLocationPopup(NearMePopupLocation.AFTER_PLAY)
    CountryRadiosApplication.instance.facebookGoalEvents.checkReachedFourZappings()
}

fun addRadioFavorite(activity: MainActivity, info: RadioDeeplinkInfo) {
    val radio = Radio.get(info.id) ?: return
    // toggleFavorite is true when the radio is now a favorite. A removal is not a goal event.
    if (CountryRadiosApplication.instance.createUserContent().toggleFavorite(radio)) {
        CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
    }
}

fun addPodcastFavorite(activity: MainActivity, info: PodcastDeeplinkInfo) {
    val podcast = info.podcast ?: return
    // Unlike radios, adding a podcast sends no goal event.
    CountryRadiosApplication.instance.createUserContent().toggleFavorite(podcast)
}

fun dismissRadioFavoritePrompt() = Timber.d("Radio favorite prompt dismissed")

fun dismissPodcastFavoritePrompt() = Timber.d("Podcast favorite prompt dismissed")

/**
 * The mini player's play button pauses what plays or loads, else plays; its heart toggles the station's favorite.
 */
fun MainActivity.bindMiniPlayer(connection: MyMediaBrowserConnection) {
    val miniPlayer = binding.crMiniplayerContainer
    miniPlayer.ibIconPlay.setOnClickListener {
        val controller = connection.mediaController ?: return@setOnClickListener
        when (controller.playbackState?.state) {
            // Buffering and connecting count as playing, so a tap while loading pauses instead of
            // starting again.
            PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING ->
                controller.transportControls.pause()
            else -> controller.transportControls.play()
        }
    }
    miniPlayer.ibIconFav.setOnClickListener {
        // Only a radio has a favorite state. With a podcast or nothing playing, the tap does
        // nothing.
        val radio = sessionRadio(connection.mediaController?.metadata) ?: return@setOnClickListener
        // The icon follows the state that toggleFavorite returns.
        miniPlayer.changeIsFavoriteIcon(CountryRadiosApplication.instance.createUserContent().toggleFavorite(radio))
    }
}

/**
 * Shows the session's playable in the mini player, with the station's favorite state.
 */
fun MainActivity.showPlayable(metadata: MediaMetadataCompat?) {
    binding.crMiniplayerContainer.updateMetadata(metadata)
    val radio = sessionRadio(metadata) ?: return
    // A non-radio playable keeps the icon as it was.
    binding.crMiniplayerContainer.changeIsFavoriteIcon(UserSelectedEntityQueries.isFavorite(MyApplication.instance.daoSession, radio))
}

/**
 * Null unless the metadata maps to a radio id that Radio.get finds.
 */
private fun sessionRadio(metadata: MediaMetadataCompat?) =
    (MediaMetadataUtils.fromMetadataToId(metadata) as? MediaServiceMediaId.RadioId)?.let { Radio.get(it.id) }
