/*
 * Hosts the app's main screen: a bottom bar wired to a navigation graph, a mini-player fed by a
 * media-browser connection, an ad banner, and the handling of deep links, push extras, surveys,
 * consent and location prompts. onCreate must build the bottom menu before the navigation graph,
 * because the graph's start destination is read from the menu's first item. The media connection
 * lives from onStart to onStop, so playback commands and the pending deep-link play only run while
 * it is connected. Deep-link data is loaded through the view model and consumed by one-shot
 * observers or by the connection callback, whichever comes second.
 */
package com.tordato.countryradios.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupWithNavController
import com.garlano.android.getWeak
import com.garlano.coreprovider.ads.banners.getAdaptiveBannerSize
import com.garlano.coreprovider.ads.notgdpr.PrivacyPolicy
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import com.garlano.coreprovider.consent.model.CmpConsentResult
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import com.garlano.fullstory.FSWrapper
import com.garlano.gamesapi.model.GameBottomMenuType
import com.garlano.gamesapi.repository.GamesRepository2
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.billing.BillingUseCase
import com.garlano.ituner.data.APISyncService
import com.garlano.ituner.location.MytunerLocationManager
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.CrNavGraphMainDirections
import com.tordato.countryradios.R
import com.tordato.countryradios.base.ui.SnackbarUtils
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrActivityMainBinding
import com.tordato.countryradios.notifications.recentcontent.RecentContentAlarmScheduler
import com.tordato.countryradios.parsers.applinks.AppLinksParser
import com.tordato.countryradios.parsers.messaging.RemoteNotificationParser
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation
import com.tordato.countryradios.remoteconfig.nearme.shouldRequestLocationPermission
import com.tordato.countryradios.remoteconfig.nearme.toAnalytics
import com.tordato.countryradios.screens.common.tooltips.TooltipNavigation
import com.tordato.countryradios.screens.common.tooltips.TooltipUtils
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote
import com.tordato.countryradios.screens.survey.RemoteSurveyDialog
import com.tordato.countryradios.usecases.OpenSignalUseCases
import com.tordato.insightcore.InsightCoreWrapper
import com.tordato.topsmenu.screens.TopsMenuConsentDialog
import com.tordato.speedchecker.wrapper.SpeedCheckerWrapper
import com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Implements the tops-menu consent dialog listener, so that dialog's dismiss and privacy-policy
 * callbacks land here.
 */
class MainActivity : AppCompatActivity(), TopsMenuConsentDialog.Listener {

    /**
     * Activity-scoped view model; it survives recreation and holds pending deep-link data and user
     * actions.
     */
    private val viewModel: MainActivityViewModel by viewModels()

    /**
     * Set in onCreate before anything reads it; listeners and the broadcast receiver touch the
     * bottom bar, mini-player and banner through it.
     */
    lateinit var binding: CrActivityMainBinding

    /**
     * Assigned in onCreate and then connected and disconnected in onStart and onStop, so it must
     * exist before the first onStart.
     */
    private lateinit var connection: MyMediaBrowserConnection
    /**
     * Cleared in onDestroy by cancelDatabaseUpdate.
     */
    private val rxDisposable = CompositeDisposable()
    private lateinit var analytics: AnalyticsManager2

    private val gamesRepository: GamesRepository2 by lazy { CountryRadiosApplication.instance.gamesRepository }
    private val uiRemoteConfig: CountryRadiosUIRemoteConfig by lazy { CountryRadiosApplication.instance.uiRemoteConfig }

    /**
     * Per-instance flag, so checkShowLocationPopup asks for location at most once per activity
     * instance even though onStart calls it on every start.
     */
    private var requestedLocationBefore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView

        super.onCreate(savedInstanceState)

        binding = CrActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Tablets and TV follow the sensor in every orientation; phones are locked to portrait.
        requestedOrientation = if (MyApplication.instance.isTablet || MyApplication.instance.isAndroidTV) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // A recreated activity gets its survey dialog back from the fragment manager.
        if (savedInstanceState == null) checkFirebaseSurvey(intent)

        // Reserves the banner height before any views are wired so the layout does not depend on
        // an ad loading.
        calculateBannerHeight()

        observeViewModel()

        analytics = MyApplication.instance.analyticsManager
        // Only schedules the sync service; it actually starts about one second later.
        startUpdateService()
        // Must run before configureNavigationController, which sets the graph's start destination
        // from the first menu item.
        initBottomMenu()
        configureNavigationController()

        // The data listener gets a weak reference so the long-lived connection does not keep this
        // activity alive.
        connection = MyMediaBrowserConnection(this, MediaService2::class.java).apply {
            setConnectionListener(MainActivityConnectionListener())
            addMediaControllerListener(MainActivityDataListener(this@MainActivity.getWeak()))
        }
        bindMiniPlayer(connection)

        reportAnalyticsListingType()

        AdManager.onCreate(this)

        // Runs on every creation, including recreation with the same intent;
        // verifyDeeplinkPlayRadio nulls the intent's data after playing so a radio link is not
        // replayed.
        verifyUserNavigation(intent)

        RecentContentAlarmScheduler.scheduleSuggestedNotification(application)

        observeAdsGdprForm()

        SpeedCheckerWrapper.init(this)

        maskFullStoryElements()
    }

    /**
     * A relaunch of the existing instance goes through the same link and survey handling as a
     * fresh start, without the saved-state check.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        verifyUserNavigation(intent)
        checkFirebaseSurvey(intent)
    }

    /**
     * Decides whether to show the ad-consent popup. Nothing happens until the first launch
     * timestamp exists and at least the configured number of minutes have passed since it; the
     * rest waits for the consent preload to succeed.
     */
    private fun observeAdsGdprForm() {
        val prefs = AdPreferencesUseCase(applicationContext)
        val firstLaunchTimestampMillis = prefs.firstLaunchTimestamp
        // -1 means no first launch timestamp is stored, so the timing rule cannot be evaluated.
        if (firstLaunchTimestampMillis == -1L) {
            return
        }

        val nowTimestampMillis = System.currentTimeMillis()
        // Integer division truncates: 150,000 ms since first launch gives 2 minutes, not 2.5.
        val minutesSinceFirstLaunch: Long =
            (nowTimestampMillis - firstLaunchTimestampMillis) / (1000 * 60)

        val cmpConfig = uiRemoteConfig.cmpConfiguration
        if (minutesSinceFirstLaunch < cmpConfig.timeSinceFirstLaunchMinutes) {
            return
        }

        val adsConsent = MyApplication.instance.adsConsent

        adsConsent.observePreload(object : PreloadConsentListener {
            // Called with the preload outcome; a failed request ends the check without showing
            // anything.
            override fun onRequestFinished(success: Boolean, inEuAndAvailable: Boolean, hasConsentBeenGiven: Boolean) {
                if (!success) {
                    return
                }

                lifecycleScope.launch {
                    // Only users where the consent flow applies and is available get the popup.
                    if (!inEuAndAvailable) {
                        return@launch
                    }

                    // Repeat mode: show whenever consent is missing, otherwise re-show on a fixed
                    // period measured from the last recorded show.
                    if (cmpConfig.shouldShowEveryTime) {
                        if (!hasConsentBeenGiven) {
                            // The popup comes three seconds after the preload, and
                            // showConsentPopup then also waits for the resumed state.
                            delay(3000L)
                            showConsentPopup()
                            return@launch
                        }

                        // With no last-shown time, this run only records now as the start of the
                        // period and does not show the popup.
                        if (cmpConfig.lastShownTimestampMillis == -1L) {
                            adsConsent.updateExtraShowPreference(nowTimestampMillis)
                            return@launch
                        }

                        val minutesSinceLastShown: Long = (nowTimestampMillis - cmpConfig.lastShownTimestampMillis) / (1000 * 60)
                        // Example: period 1440, last shown 600 minutes ago, so 600 < 1440 and
                        // nothing happens; at 1500 minutes the popup shows and the time is
                        // recorded again.
                        if (minutesSinceLastShown < cmpConfig.showEveryTimePeriodMinutes) {
                            return@launch
                        }

                        delay(3000L)
                        showConsentPopup()
                        adsConsent.updateExtraShowPreference(nowTimestampMillis)
                    } else {
                        // Only act when the user didn't give consent
                        if (hasConsentBeenGiven) {
                            return@launch
                        }

                        delay(3000L)
                        showConsentPopup()
                        // Only this one-time branch reacts to the dialog closing; the repeat
                        // branch does not change tops-menu consent.
                        observeCmpDialogFinished(adsConsent)
                    }
                }
            }
        })
    }

    /**
     * Paid users never see the popup. withResumed suspends until the activity is resumed and runs
     * the block there, so a popup requested while paused is shown on return instead of being
     * dropped.
     */
    private suspend fun showConsentPopup() {
        if (AppSettingsManager.isPaid) {
            return
        }

        lifecycle.withResumed {
            MyApplication.instance.adsConsent.loadAndShowConsentPopup(this@MainActivity, false)
        }
    }

    /**
     * Registers a listener that removes itself on its first consent change, so it fires once;
     * whatever the result, it disables the data-collection dialog and sets tops-menu consent.
     */
    private fun observeCmpDialogFinished(adsConsent: AdsConsent) {
        adsConsent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(triggeredByUser: Boolean, result: CmpConsentResult) {
                adsConsent.removeConsentListener(this)
                changeTopsMenuConsent(fromGdprDialog = true)
            }

            override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) = Unit
        })
    }

    /**
     * Asks for location when the remote rule allows it for the given popup location and the
     * tracked app usage; called from onStart and public so other screens can trigger it for their
     * own location.
     */
    fun checkShowLocationPopup(location: NearMePopupLocation) {
        if (requestedLocationBefore) {
            return
        }

        val remoteConfig = uiRemoteConfig.showNearMePermission()
        val appUsage = CountryRadiosApplication.instance.appUsageTrackerModule

        if (remoteConfig.shouldRequestLocationPermission(location, appUsage)) {
            requestedLocationBefore = true
            // The same request code is checked in onRequestPermissionsResult to route the result
            // back to the location manager.
            MytunerLocationManager.triggerLocationUpdate(
                    this, // activity
                    21845
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only results for the location request feed the location manager and analytics; other
        // request codes skip straight to the consent check below.
        if (requestCode == 21845) {
            MytunerLocationManager.onRequestPermissionsResult(this, permissions, grantResults)
            val permissionGranted = MytunerLocationManager.hasCoarseOrFinePermission(this)

            val remoteConfig = uiRemoteConfig.showNearMePermission()
            if (permissionGranted) {
                analytics.permissionLocationGranted(remoteConfig.popupLocation.toAnalytics())
            } else {
                // A rejection is logged only when the rationale check reports true; otherwise no
                // rejection event is sent.
                val hasRationaleBeenShown = MytunerLocationManager.needsAnyPermissionRationale(this)
                if (hasRationaleBeenShown) {
                    analytics.permissionLocationRejected(remoteConfig.popupLocation.toAnalytics())
                }
            }
        }

        val fineLocation = android.Manifest.permission.ACCESS_FINE_LOCATION
        // indexOf returns -1 when the permission is not in this result; getOrNull(-1) is null,
        // which compares unequal to GRANTED, so an absent permission counts as not granted.
        val fineIdx = permissions.indexOf(fineLocation)
        val fineGranted = grantResults.getOrNull(fineIdx) == PackageManager.PERMISSION_GRANTED

        val coarseLocation = android.Manifest.permission.ACCESS_COARSE_LOCATION
        val coarseIdx = permissions.indexOf(coarseLocation)
        val coarseGranted = grantResults.getOrNull(coarseIdx) == PackageManager.PERMISSION_GRANTED

        // This check runs for every request code, so granting either location permission from any
        // request sets tops-menu consent.
        if (fineGranted || coarseGranted) {
            changeTopsMenuConsent(fromGdprDialog = false)
        }
    }

    private fun reportAnalyticsListingType() {
        val listingType = GetListingTypeUseCase(this.application)
        // The analytics flag is true for grid listing and false for list.
        when (listingType) {
            ListingType.LIST -> analytics.setCurrentListingType(false)
            ListingType.GRID -> analytics.setCurrentListingType(true)
        }
    }

    /**
     * Turns a launch intent into a navigation or play action. The URI wins over extras; with
     * neither, or when parsing yields nothing, the intent is ignored.
     */
    private fun verifyUserNavigation(intent: Intent?) {
        intent ?: return

        var parsedAppLink: AppProxyAction? = null

        val uri = intent.data
        val extras = intent.extras

        val proxyLocation: String
        if (uri != null) {
            // launching from App Link or Deep Link
            parsedAppLink = AppLinksParser.parse(uri)
            // Example: an https link is recorded as APP_LINKS, while a custom-scheme link is
            // recorded as DEEP_LINKS.
            proxyLocation = if (uri.scheme?.contains("http", ignoreCase = true) == true) {
                "APP_LINKS"
            } else {
                "DEEP_LINKS"
            }
        } else if (extras != null) {
            // launching from Push Notification
            parsedAppLink = RemoteNotificationParser.parseLaunchActivity(extras)
            proxyLocation = "PUSH_NOTIFICATION"
        } else {
            // Only reached with no URI and no extras, where parsedAppLink stays null and the
            // method returns before the location is used.
            proxyLocation = ""
        }

        parsedAppLink ?: return

        when (parsedAppLink) {
            AppProxyAction.MenuPodcasts -> {
                binding.crBottombar.selectedItemId = R.id.tab_podcasts
            }

            AppProxyAction.MenuStationsOrLocals -> {
                // Setting the selected id does nothing for an id not in the current menu, so both
                // ids are tried; when both exist, the second one ends up selected.
                binding.crBottombar.selectedItemId = R.id.tab_stations
                binding.crBottombar.selectedItemId = R.id.tab_regions
            }

            is AppProxyAction.OpenHomeTab -> {
                // Same pattern for home versus nationals, then the view model is told which home
                // sub-tab the link asked for.
                binding.crBottombar.selectedItemId = R.id.tab_home
                binding.crBottombar.selectedItemId = R.id.tab_nationals

                viewModel.deeplinkSelectHomeTab(parsedAppLink.tabKey)
            }

            is AppProxyAction.PlayRadio -> {
                // proxyLocation is passed on and ends up as the statistics source of the play
                // request.
                loadDeepLinkRadio(parsedAppLink, proxyLocation)
            }

            is AppProxyAction.ShowPodcastEpisodes -> {
                loadDeepLinkPodcast(parsedAppLink)
            }

            AppProxyAction.PresentBuyPro -> {
                val billingModule = MyApplication.instance.billingModule
                BillingUseCase.triggerAppPurchase(billingModule, this, "pro_upgrade")
            }

            else -> Unit
        }
    }

    /**
     * Dialog-dismiss callback: sets tops-menu consent, reports acceptance, and runs the
     * privacy-accepted use case on the IO dispatcher in GlobalScope so it outlives the activity.
     */
    override fun dismissedDialog() {
        this.changeTopsMenuConsent(fromGdprDialog = false)

        InsightCoreWrapper.onConsentFormAccepted(true)
        GlobalScope.launch(Dispatchers.IO) {
            OpenSignalUseCases.onPrivacyPopupAccepted(application)
        }
    }

    /**
     * Launched in GlobalScope, so the consent change completes even if the activity is destroyed.
     * fromGdprDialog additionally turns off the data-collection consent dialog; consent is always
     * set with both flags true.
     */
    private fun changeTopsMenuConsent(fromGdprDialog: Boolean) = GlobalScope.launch {
        if (fromGdprDialog) {
            DataCollectionWarningRemote.disableConsentDialog(application)
        }

        val dataSource = CountryRadiosApplication.instance.topsMenuDataSource
        dataSource.changeConsent(true, true)
    }

    private fun showTopsMenuDialog() {
        DataCollectionWarningRemote.showDynamicDialog(this)
    }

    /**
     * Callback from the consent dialog's privacy-policy link.
     */
    override fun clickedShowPrivacyPolicy() {
        PrivacyPolicy.showScreen(this)
    }

    private fun observeViewModel() {
        // The two tooltip and home-tab actions are handled elsewhere; this activity only reacts to
        // item clicks and the search bar.
        viewModel.userActions.observe(this) {
            when (it) {
                is MainActivityViewModel.UserAction.ClickedItem -> processClickedItem(it)
                MainActivityViewModel.UserAction.ClickedSearchBar -> openSearch()
                is MainActivityViewModel.UserAction.DeeplinkSelectHomeTab -> Unit
                is MainActivityViewModel.UserAction.TooltipHighlightHomeTab -> Unit
            }
        }
    }

    /**
     * True only while the browser is connected and the controller exposes transport controls.
     */
    private fun hasMediaSessionControls(): Boolean {
        return connection.mediaController?.transportControls != null
    }

    /**
     * Loads radio info for the deep link and waits for the result with an observer that removes
     * itself on first delivery, so each link is handled once.
     */
    private fun loadDeepLinkRadio(deeplink: AppProxyAction.PlayRadio, location: String) {
        viewModel.loadRadioDeepLink(deeplink, location)
        viewModel.deepLinkPlayRadio.observe(this,  object : Observer<Pair<String, RadioDeeplinkInfo>?> {
            override fun onChanged(info: Pair<String, RadioDeeplinkInfo>?) {
                viewModel.deepLinkPlayRadio.removeObserver(this)
                info ?: return
                val radioInfo = info.second

                // If not yet connected, playing is left to onConnected, which calls
                // verifyDeeplinkPlayRadio again once the controller exists.
                if (hasMediaSessionControls()) {
                    // Attempt direct play without notifying
                    verifyDeeplinkPlayRadio()
                }

                // The favorite prompt appears only when the link asks for it and the radio is not
                // already a favorite; it stays until the user picks an action.
                if (deeplink.addFavorite && !radioInfo.isFavorite) {
                    SnackbarUtils.showTwoActions(
                        view = binding.root,
                        message = getString(R.string.TRANS_FAVORITE_ADD_PROMPT, radioInfo.title),
                        duration = BaseTransientBottomBar.LENGTH_INDEFINITE,
                        actionText = getString(R.string.TRANS_LOGOUT_CONFIRMATION_YES),
                        actionText2 = getString(R.string.TRANS_LOGOUT_CONFIRMATION_NO),
                        firstAction = { addRadioFavorite(this@MainActivity, radioInfo) },
                        secondAction = { dismissRadioFavoritePrompt() })
                }
            }
        })
    }

    /**
     * Plays the pending deep-link radio when both the loaded data and transport controls exist. It
     * is called from the deep-link observer and from onConnected, and whichever call finds both
     * plays; missing data or controls make it return.
     */
    private fun verifyDeeplinkPlayRadio() {
        val (location, info) = viewModel.deepLinkPlayRadio.value ?: return
        // The pending data is cleared before the controller check, so if the controller is missing
        // the play request is lost.
        viewModel.clearDeeplinkData()

        val transportControls = connection.mediaController?.transportControls ?: return

        // Clear the handled deep link from the launch intent
        intent = intent.apply { data = null }

        // The statistics extra tells the media service where the play came from, here the link's
        // proxy location.
        val extras = bundleOf(
            "tordato.STATISTICS" to location
        )

        val radioMediaId = MediaServiceMediaId.RadioId(info.id).toMediaSessionId()
        transportControls.playFromMediaId(radioMediaId, extras)
        ClickedPlayUseCase(true)
    }

    /**
     * Logs and stops when the link carries no usable podcast id.
     */
    private fun loadDeepLinkPodcast(deeplink: AppProxyAction.ShowPodcastEpisodes) {
        val podcastId = deeplink.eitherPodcastID
        if (podcastId != null) {
            showDeeplinkPodcast(podcastId)
        } else {
            Timber.d("failed podcast parse")
        }
    }

    /**
     * Same one-shot observer pattern as the radio path; a result without a podcast is dropped.
     */
    private fun showDeeplinkPodcast(podcastId: Long) {
        viewModel.loadPodcastInfo(podcastId)
        viewModel.podcastInfo.observe(this, object : Observer<PodcastDeeplinkInfo?> {
            override fun onChanged(info: PodcastDeeplinkInfo?) {
                viewModel.podcastInfo.removeObserver(this)
                info ?: return
                val podcast = info.podcast ?: return

                viewModel.clearDeeplinkData()

                // Switches to the podcasts tab first so the detail screen is opened on top of that
                // tab.
                binding.crBottombar.selectedItemId = R.id.tab_podcasts

                findNavController(R.id.nav_host_fragment).navigate(
                        CrNavGraphMainDirections.actionToPodcastDetailFragment(podcast))

                if (!info.isFavorite) {
                    SnackbarUtils.showTwoActions(
                        view = binding.root,
                        message = getString(R.string.TRANS_FAVORITE_ADD_PROMPT, podcast.name),
                        duration = BaseTransientBottomBar.LENGTH_INDEFINITE,
                        actionText = getString(R.string.TRANS_LOGOUT_CONFIRMATION_YES),
                        actionText2 = getString(R.string.TRANS_LOGOUT_CONFIRMATION_NO),
                        firstAction = { addPodcastFavorite(this@MainActivity, info) },
                        secondAction = { dismissPodcastFavoritePrompt() })
                }
            }
        })
    }

    private fun checkFirebaseSurvey(intent: Intent?) {
        intent ?: return

        val uri = intent.data
        if(uri?.scheme == "survey") {
            uri.lastPathSegment?.let {
                RemoteSurveyDialog.newInstance(it).show(supportFragmentManager, "REMOTE_SURVEY")
            }
        }
    }

    /**
     * On each connection the mini-player is brought up to date with the session's current metadata
     * and state, and any deep-link play that waited for the controller is retried.
     */
    private inner class MainActivityConnectionListener : MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected(mediaController: MediaControllerCompat) {
            Timber.d("onConnected()")
            showPlayable(mediaController.metadata)
            binding.crMiniplayerContainer.updatePlaybackState(mediaController.playbackState)
            verifyDeeplinkPlayRadio()
        }

        override fun onDisconnected() {
            Timber.d("onDisconnected()")
        }
    }

    /**
     * Static nested class holding only a weak reference: once the activity is collected, updates
     * are silently dropped.
     */
    private class MainActivityDataListener(val activity: WeakReference<MainActivity>) : MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            activity.get()?.showPlayable(metadata)
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            activity.get()?.binding?.crMiniplayerContainer?.updatePlaybackState(state)
        }
    }

    /**
     * Releases the Rx subscriptions and tells the ad manager, which was started in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelDatabaseUpdate()

        AdManager.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Connection and event receiver are set up here and torn down in onStop, so media updates
        // and play-start events only arrive while the activity is started.
        connection.connect()
        AdManager.onStart(this, binding.bannerContainer)

        // eventsReceiver only reacts to the play-start-success action it is registered for here.
        EventsHelper.registerReceiver(this, eventsReceiver, "com.garlano.mytuner.events.PLAYABLE_START_SUCCESS")
        // Runs on every start but asks only once per instance because of requestedLocationBefore.
        checkShowLocationPopup(NearMePopupLocation.SHOW_AT_MAIN_ACTIVITY)
    }

    override fun onStop() {
        super.onStop()

        EventsHelper.unregisterReceiver(this, eventsReceiver)

        AdManager.onStop()
        // Disconnects last, after the receiver and ads are stopped.
        connection.disconnect()
    }

    private fun calculateBannerHeight() {
        // Uses the adaptive banner size for this screen's width to give the banner container a
        // fixed minimum height.
        val adSize = getAdaptiveBannerSize(this)
        val height = adSize.getHeightInPixels(this)
        binding.bannerContainer.minimumHeight = height
    }

    /**
     * Chooses between the nationals menu and the legacy menu; the fallback path in initBottomMenu
     * re-inflates the nationals one.
     */
    private fun inflateBottomMenu(useNewMenu: Boolean) {
        val bottomMenu = if (useNewMenu) R.menu.bottombar_tabs_nationals
        else R.menu.bottombar_tabs_legacy
        binding.crBottombar.inflateMenu(bottomMenu)
        // A null tint list keeps the icons' own color state lists instead of the bar's tint.
        binding.crBottombar.itemIconTintList = null // for using drawable's state list color
    }

    /**
     * Builds the bottom bar from remote config. In beta mode the remote order string picks items
     * by 1-based position; an invalid order or one missing a main tab, favorites or preferences
     * falls back to the default nationals menu.
     */
    private fun initBottomMenu() {
        // Apply menu order & beta settings
        val bottomBar = binding.crBottombar
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        val isBeta = remoteConfig.getBoolean("BETA_REGIONALS_ENABLED")
        inflateBottomMenu(isBeta)

        if (isBeta) {
            // Captured before clearing so items can be re-added in the new order from these
            // references.
            val menuItems = bottomBar.menu.let { m ->
                (0 until m.size()).map { m.getItem(it) }
            }

            var failed = false
            var hasMainTab = false
            var hasFavorites = false
            var hasPreferences = false

            // Reorganise menu
            try {
                // Example: "3,1,2" adds the third, first and second items in that order; empty
                // entries, such as one left by a trailing comma, are skipped.
                val order = remoteConfig.getString("BETA_REGIONALS_MENU_ORDER").split(",")
                bottomBar.menu.clear()
                order.forEach {
                    if (it.isNotEmpty()) {
                        // A non-number throws NumberFormatException and 0 or a too-large position
                        // throws an index error; both set failed.
                        val item = menuItems[it.toInt() - 1]
                        bottomBar.menu.add(item.groupId, item.itemId, item.order, item.title).setIcon(item.icon)

                        when (item.itemId) {
                            R.id.tab_preferences -> hasPreferences = true
                            R.id.tab_favorites -> hasFavorites = true
                            // Any of these four counts as the required main tab.
                            R.id.tab_home, R.id.tab_stations, R.id.tab_nationals, R.id.tab_regions -> hasMainTab = true
                        }
                    }
                }
            }
            catch (_: Exception) {
                failed = true
            }
            // Fall back to the default menu when the order is invalid or misses a required tab
            if (failed || !hasMainTab || !hasFavorites || !hasPreferences) {
                bottomBar.menu.clear()
                inflateBottomMenu(true)
            }
        }

        // The podcasts tab is removed after reordering, so the podcast tooltip finds no target
        // when podcasts are disabled.
        if (!arePodcastsEnabled()) {
            bottomBar.menu.removeItem(R.id.tab_podcasts)
        }

        // Runs after the layout pass
        binding.root.post {
            lifecycleScope.launch {
                refreshBottomMenuState()
                // The tooltips point at bottom bar items, so they too wait for the layout.
                with(TooltipNavigation) { verifySessionTooltip(uiRemoteConfig) }
            }
        }
    }

    /**
     * Wires the bottom bar to navigation. The custom listener replaces the one set by
     * setupWithNavController so each selection is first reported and then navigated.
     */
    private fun configureNavigationController() {
        val navController = findNavController(R.id.nav_host_fragment)
        inflateNavigationGraphDynamically(navController)

        binding.crBottombar.setupWithNavController(navController)

        val itemSelectedListener = OnItemSelectedListener {
            reportScreen(it.itemId)
            it.onNavDestinationSelected(navController)
            true
        }
        binding.crBottombar.setOnItemSelectedListener(itemSelectedListener)
        // A non-null reselect listener stops a tap on the current tab from triggering the selected
        // listener, so reselecting neither navigates nor reports.
        binding.crBottombar.setOnItemReselectedListener {}

        // Back presses go to handleBackPress with the controller and this activity.
        onBackPressedDispatcher.addCallback(this) {
            handleBackPress(navController, this@MainActivity)
        }
    }

    private fun inflateNavigationGraphDynamically(navController: NavController) {
        val navInflater = navController.navInflater
        val graph = navInflater.inflate(R.navigation.cr_nav_graph_main)
        // The first bottom-bar item's id is the start destination, so graph destination ids must
        // match menu item ids; after a remote reorder the first tab in the order becomes the
        // start.
        graph.setStartDestination(binding.crBottombar.menu.getItem(0).itemId)
        navController.setGraph(graph)
    }

    /**
     * Public entry for tooltips: makes sure the home tab is showing, then lets the view model
     * drive the highlight.
     */
    fun showTooltipHomeTab(message: String, type: TooltipData.HighlightHomeTab, preferenceName: String?) {
        if (binding.crBottombar.selectedItemId != R.id.tab_home) {
            binding.crBottombar.selectedItemId = R.id.tab_home // Navigate to home tab
        }
        viewModel.showTooltipHomeTab(
            message,
            type,
            preferenceName)
    }

    /**
     * In beta mode favorites is a bottom tab and gets its own anchored tooltip; otherwise the
     * tooltip is routed through the home tab with the FAVORITES key.
     */
    fun showTooltipFavorites(message: String, preferenceName: String?) {
        val isBeta = FirebaseRemoteConfig.getInstance().getBoolean("BETA_REGIONALS_ENABLED")
        if (isBeta) {
            val target = binding.crBottombar.findViewById<View>(R.id.tab_favorites)
            // findViewById returns null when the tab is not in the menu, and then no tooltip is
            // shown.
            target ?: return
            TooltipUtils.showTooltip(this, message, R.drawable.icon_favorites_white, target, preferenceName) {
                binding.crBottombar.selectedItemId = R.id.tab_favorites
            }
        } else {
            if (binding.crBottombar.selectedItemId != R.id.tab_home) {
                binding.crBottombar.selectedItemId = R.id.tab_home // Navigate to home tab
            }
            viewModel.showTooltipHomeTab(
                message,
                TooltipData.HighlightHomeTab.tabKey("FAVORITES"),
                preferenceName
            )
        }
    }

    fun showTooltipPodcasts(message: String, preferenceName: String?) {
        val target = binding.crBottombar.findViewById<View>(R.id.tab_podcasts)
        target ?: return
        // Tapping the tooltip selects the tab it points at.
        TooltipUtils.showTooltip(this, message, R.drawable.icon_podcasts_white, target, preferenceName) {
            binding.crBottombar.selectedItemId = R.id.tab_podcasts
        }
    }

    fun showTooltipPreferences(message: String, preferenceName: String?) {
        val target = binding.crBottombar.findViewById<View>(R.id.tab_preferences)
        target ?: return
        TooltipUtils.showTooltip(this, message, R.drawable.icon_settings_white, target, preferenceName) {
            binding.crBottombar.selectedItemId = R.id.tab_preferences
        }
    }

    /**
     * Initialised when the activity is constructed, so it exists before onStart registers it.
     */
    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.garlano.mytuner.events.PLAYABLE_START_SUCCESS" -> lifecycleScope.launch {
                    onPlayableStartSuccess(activity = this@MainActivity)
                }
            }
        }
    }

    /**
     * Podcast is matched first and opens its detail screen; other Playables are played only while
     * transport controls exist, otherwise the click is ignored.
     */
    private fun processClickedItem(action: MainActivityViewModel.UserAction.ClickedItem) {
        when (val item = action.item) {
            is Podcast -> {
                val navController = findNavController(R.id.nav_host_fragment)
                navController.navigate(
                        CrNavGraphMainDirections.actionToPodcastDetailFragment(item))
            }

            is Playable -> {
                val transportControls = connection.mediaController?.transportControls ?: return

                val mediaId = item.mediaID
                // Carries the open source from the click under the same statistics key used for
                // deep-link plays.
                val bundle = Bundle(1).apply {
                    putString("tordato.STATISTICS", action.statisticsOpenSource)
                }
                transportControls.playFromMediaId(mediaId, bundle)
                ClickedPlayUseCase(true)
            }
        }
    }

    /**
     * Counts search clicks for first-session analytics before navigating to search.
     */
    private fun openSearch() {
        // Single session tracking
        val appUsageTrackerModule = MyApplication.instance.appUsageTrackerModule
        // A session count of 0 or 1 is treated as the first session.
        if (appUsageTrackerModule.getSessionsCount() <= 1) {
            // First session track search button
            if (!appUsageTrackerModule.hasExecutedFirstClick()) {
                // Disabled before the event is sent, so the first-click event goes out at most
                // once even across later calls.
                appUsageTrackerModule.disableFirstClick() // Prevent track again
                analytics.firstSessionFirstClickSearch()
            }

            analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Search)
        }

        val navController: NavController = findNavController(R.id.nav_host_fragment)
        val navDirections = CrNavGraphMainDirections.actionToSearchFragment()
        navController.navigate(navDirections)
    }

    /**
     * Starts the sync service as a foreground service one second after creation; since
     * lifecycleScope is cancelled on destroy, an activity destroyed within that second never
     * starts it.
     */
    private fun startUpdateService() {
        lifecycleScope.launch {
            delay(1000L)
            ensureActive()
            val intent = Intent(this@MainActivity, APISyncService::class.java)
            ContextCompat.startForegroundService(this@MainActivity.application, intent)
        }
    }

    private fun cancelDatabaseUpdate() {
        rxDisposable.clear() // Release RX Disposables
    }

    /**
     * Maps a selected tab id to its bottom-menu type for the games repository and to its analytics
     * event; ids not listed report nothing. Home and nationals share the same first-session click
     * value.
     */
    fun reportScreen(idScreen: Int) {
        if (idScreen == R.id.tab_home) {
            gamesRepository.registerBottomMenuClick(GameBottomMenuType.HOME)
            analytics.clickedHome()
            if (MyApplication.instance.appUsageTrackerModule.getSessionsCount() <= 1) {
                analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.HomeOrNationals)
            }
        } else if (idScreen == R.id.tab_stations) {
            gamesRepository.registerBottomMenuClick(GameBottomMenuType.STATIONS)
            analytics.clickedStations()
            if (MyApplication.instance.appUsageTrackerModule.getSessionsCount() <= 1) {
                analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.StationsList)
            }
        } else if (idScreen == R.id.tab_nationals) {
            gamesRepository.registerBottomMenuClick(GameBottomMenuType.NATIONALS)
            analytics.clickedNationals()
            if (MyApplication.instance.appUsageTrackerModule.getSessionsCount() <= 1) {
                analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.HomeOrNationals)
            }
        } else if (idScreen == R.id.tab_regions) {
            gamesRepository.registerBottomMenuClick(GameBottomMenuType.REGIONALS)
            analytics.clickedRegionals()
            if (MyApplication.instance.appUsageTrackerModule.getSessionsCount() <= 1) {
                analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.RegionList)
            }
        } else if (idScreen == R.id.tab_podcasts) {
            gamesRepository.registerBottomMenuClick(GameBottomMenuType.PODCASTS)
            analytics.clickedPodcasts()
            if (MyApplication.instance.appUsageTrackerModule.getSessionsCount() <= 1) {
                analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Podcasts)
            }
        } else if (idScreen == R.id.tab_favorites) {
            gamesRepository.registerBottomMenuClick(GameBottomMenuType.FAVORITES)
            analytics.clickedFavorites()
            if (MyApplication.instance.appUsageTrackerModule.getSessionsCount() <= 1) {
                analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Favorites)
            }
        } else if (idScreen == R.id.tab_preferences) {
            gamesRepository.registerBottomMenuClick(GameBottomMenuType.PREFERENCES)
            analytics.clickedSettings()
            if (MyApplication.instance.appUsageTrackerModule.getSessionsCount() <= 1) {
                analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Preferences)
            }
        }
    }

    /**
     * Read from a boolean resource, so the value comes from resources rather than remote config.
     */
    private fun arePodcastsEnabled(): Boolean = resources.getBoolean(R.bool.cr_podcasts_enabled)

    /**
     * Marks the banner container as masked and the bottom bar and mini-player as unmasked for
     * FSWrapper.
     */
    private fun maskFullStoryElements() {
        FSWrapper.mask(this.binding.bannerContainer)
        FSWrapper.unmask(this.binding.crBottombar)

        FSWrapper.unmask(this.binding.crMiniplayerContainer)
    }

}
