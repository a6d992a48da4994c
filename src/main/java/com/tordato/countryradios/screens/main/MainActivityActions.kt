package com.tordato.countryradios.screens.main

import android.app.Activity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation
import timber.log.Timber

/**
 * Checks the bottom bar item of the destination that shows, once the reordered menu is laid out.
 */
fun MainActivity.refreshBottomMenuState() {
    val destinationId = findNavController(R.id.nav_host_fragment).currentDestination?.id ?: return
    binding.crBottombar.menu.findItem(destinationId)?.isChecked = true
}

/**
 * Back goes up the screens of a tab first; from a tab's first screen it goes to the start tab, and
 * from there it leaves the app.
 */
fun handleBackPress(navController: NavController, activity: Activity) {
    if (navController.popBackStack()) return
    val startId = navController.graph.startDestination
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
fun onPlayableStartSuccess(context: MainActivity) {
    context.checkShowLocationPopup(NearMePopupLocation.AFTER_PLAY)
    CountryRadiosApplication.instance.facebookGoalEvents.checkReachedFourZappings()
}

fun addRadioFavorite(activity: MainActivity, info: RadioDeeplinkInfo) {
    val radio = Radio.get(info.id) ?: return
    if (CountryRadiosApplication.instance.createUserContent().toggleFavorite(radio)) {
        CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
    }
}

fun addPodcastFavorite(activity: MainActivity, info: PodcastDeeplinkInfo) {
    val podcast = info.podcast ?: return
    CountryRadiosApplication.instance.createUserContent().toggleFavorite(podcast)
}

fun dismissRadioFavoritePrompt() = Timber.d("Radio favorite prompt dismissed")

fun dismissPodcastFavoritePrompt() = Timber.d("Podcast favorite prompt dismissed")
