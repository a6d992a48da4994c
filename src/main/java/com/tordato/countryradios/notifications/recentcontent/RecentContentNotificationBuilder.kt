/*
 * Builds and posts a single notification offering four recent radios, and can also cancel it.
 * showNotification registers the channel, creates one PendingIntent per radio plus one for the
 * listen button, and fills a collapsed and an expanded RemoteViews. It then posts the notification
 * and lets Picasso fill in the station artwork afterwards. Every image request is tagged and
 * targets the same notification id, so each finished load re-posts the notification with its
 * bitmap. cancelTag, called at the start of each show and in cancelNotification, stops loads left
 * over from an earlier call. The station count in the subtitle comes from a fixed per-package
 * table.
 */
package com.tordato.countryradios.notifications.recentcontent

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.res.Resources
import android.widget.RemoteViews

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.garlano.ituner.media.service2.auto.CarModeUtils
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.R
import com.tordato.countryradios.parsers.applinks.AppLinksParser
import com.tordato.countryradios.screens.splash.SplashActivity
import com.tordato.picasso.transformations.RoundedRectTransformation
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso

internal object RecentContentNotificationBuilder {

    /**
     * One fixed id, so a new call replaces the previous suggestion notification instead of adding
     * a second one, and Picasso's later re-posts update that same entry.
     */
    private const val NOTIFICATION_ID = 1110
    private const val NOTIFICATION_CHANNEL = "CID_SUGGESTIONS"
    /**
     * Shared tag on every artwork request, so all of them can be cancelled as a group.
     */
    private const val PICASSO_TAG = "NOTIFICATION_SUGGESTIONS"

    /**
     * Expects exactly four radios; their order becomes slot order 1 to 4 in both layouts and in
     * the deep-link request codes.
     */
    fun showNotification(
        context: Application,
        appPackageName: String,
        recent1: Radio,
        recent2: Radio,
        recent3: Radio,
        recent4: Radio
    ) {
        if (CarModeUtils.isCarUiMode(context)) return // Not shown while in car mode

        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // Runs on every call and must come before notify, because from Android 8 a notification
        // posted to an unregistered channel is not shown; registering an existing channel id again
        // does not create a second channel.
        notificationManagerCompat.createNotificationChannel(
            NotificationChannelCompat.Builder(
                NOTIFICATION_CHANNEL,
                NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
                .setName(context.getString(R.string.TRANS_DRAWER_ROW_FAVORITES))
                .build()
        )

        // Positions 1 to 4 become request codes 1895 to 1898 in getDeeplinkIntent, so the four
        // intents stay distinct PendingIntents even though they target the same activity.
        val recent1PendingIntent =
            createPendingIntent(context, position = 1, recentContentType = RecentContentType.Radio(recent1.id))
        val recent2PendingIntent =
            createPendingIntent(context, position = 2, recentContentType = RecentContentType.Radio(recent2.id))
        val recent3PendingIntent =
            createPendingIntent(context, position = 3, recentContentType = RecentContentType.Radio(recent3.id))
        val recent4PendingIntent =
            createPendingIntent(context, position = 4, recentContentType = RecentContentType.Radio(recent4.id))
        val collapsedNotificationRemoteView = RemoteViews(
            context.packageName,
            R.layout.notification_playable_suggestions_collapsed
        )
        val expandedNotificationRemoteView = RemoteViews(
            context.packageName,
            R.layout.notification_playable_suggestions_expanded
        )

        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_status)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            // Each image load posts it again: only the first post alerts.
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .setCustomContentView(collapsedNotificationRemoteView)
            .setCustomBigContentView(expandedNotificationRemoteView)
            .setAutoCancel(true)
            .setContentIntent(null)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        val imageCornerRadius = context.resources.getDimension(R.dimen.notification_image_corner_radius)
        // Square edge for each artwork: a quarter of the physical screen width, so a screen 1080
        // px wide gives 270 px.
        val imageSizePx = getScreenWidthPx() / 4

        // Drops loads still running from a previous call, so they cannot re-post the old
        // notification object over the new one.
        Picasso.get().cancelTag(PICASSO_TAG)

        // Package names not in the table give null, and the subtitle then falls back to the empty
        // literal; "com.tordato.radios.de" yields "2700", which is formatted into
        // TRANS_MORE_THAN_RADIO_STATIONS.
        val radioCount = getRadioStationsSubtitle(appPackageName)
        val descriptionLabel = if (radioCount != null) {
            context.getString(R.string.TRANS_MORE_THAN_RADIO_STATIONS, radioCount)
        } else {
            ""
        }
        val openListenActivityPendingIntent = createPendingIntent(context)

        // Both layouts get the same listen target and subtitle, because the system shows one or
        // the other depending on whether the notification is expanded.
        listOf(collapsedNotificationRemoteView, expandedNotificationRemoteView).forEach { remoteView ->
            remoteView.setOnClickPendingIntent(R.id.app_listen, openListenActivityPendingIntent)
            remoteView.setTextViewText(R.id.app_description, descriptionLabel)
        }

        val remoteViews = listOf(collapsedNotificationRemoteView, expandedNotificationRemoteView)
        // Only the expanded layout gets per-station click targets; in the collapsed layout, the
        // only click target set here is the listen button.
        expandedNotificationRemoteView.setPlayableClickEvents(
            recent1PendingIntent,
            recent2PendingIntent,
            recent3PendingIntent,
            recent4PendingIntent
        )
        // Titles and artwork go into both layouts, so each call starts eight image requests (four
        // per layout), and each one re-posts the notification when it finishes.
        remoteViews.forEach {
            it.setPlayableMetadata(
                notification = notification,
                recent1Radio = recent1,
                recent2Radio = recent2,
                recent3Radio = recent3,
                recent4Radio = recent4,
                imageCornerRadius = imageCornerRadius,
                imageSizePx = imageSizePx
            )
        }

        // Posted before any artwork arrives, so the image slots show their layout contents until
        // Picasso re-posts the notification with bitmaps.
        notificationManagerCompat.notify(NOTIFICATION_ID, notification)

        safeRunWithCrashReport { }
    }

    fun cancelNotification(context: Context) {
        // Cancelling the tag first keeps a load that finishes after this point from re-posting and
        // bringing the notification back.
        Picasso.get().cancelTag(PICASSO_TAG)
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * Runs the block and reports any throwable to Crashlytics without rethrowing it; the report
     * call is wrapped as well, so a failure inside Crashlytics is also swallowed and the caller is
     * never affected.
     */
    fun safeRunWithCrashReport(function: () -> Unit) {
        runCatching { function.invoke() }
            .onFailure { runCatching { FirebaseCrashlytics.getInstance().recordException(it) } }
    }

    /**
     * Maps the application id to a station count held as a display string; any package not listed
     * gives null.
     */
    @Suppress("MagicNumber")
    fun getRadioStationsSubtitle(appPackageName: String): String? = when (appPackageName) {
        "radios.de.paraguay.am.fm" -> "150"
        "radio.panama.gratis" -> "100"
        "radio.algerie.gratuite" -> "80"
        "radios.de.el.salvador.fm.gratis" -> "200"
        "radios.de.uruguay.gratis" -> "200"
        "emisoras.dominicanas.online.radio" -> "500"
        "radios.de.costa.rica.gratis" -> "200"
        "radios.de.ecuador.gratis" -> "400"
        "radios.de.nicaragua.gratis" -> "100"
        "radios.de.honduras.gratis" -> "150"
        "radios.de.bolivia.gratis" -> "200"
        "radio.ghana.fm.online" -> "300"
        "radio.puerto.rico.am.fm.online" -> "150"
        "czech.radio.online" -> "150"
        "radio.fm.cuba.online" -> "75"
        "radio.serbia" -> "150"
        "radio.israel.fm" -> "200"
        "radio.pakistan.all.stations.am.live.fm.online" -> "100"
        "radio.stanice.hrvatska.online.fm" -> "150"
        "radio.kenya.fm.stations.online" -> "100"
        "radio.online.portugal" -> "500"
        "radio.slovensko.sk.online.fm" -> "80"
        "radio.player.ireland" -> "200"
        "radio.online.magyar.ingyenes" -> "200"
        "radio.greece.free.fm" -> "800"
        "radio.usa" -> "20000"
        "radio.fm.online" -> "50000"
        "radio.online.romania" -> "400"
        "radio.jamaica.fm.app.online" -> "50"
        "radio.saudi.arabia" -> "40"
        "radio.bulgaria.play.online.free" -> "100"
        "com.tordato.radios.egypt" -> "100"

        "com.tordato.radios.ar" -> "1000"
        "com.tordato.radios.at" -> "200"
        "com.tordato.radios.au" -> "800"
        "com.tordato.radios.be" -> "500"
        "com.tordato.radios.br" -> "4000"
        "com.tordato.radios.ca" -> "1500"
        "com.tordato.radios.ch" -> "500"
        "com.tordato.radios.cl" -> "1000"
        "com.tordato.radios.co" -> "1000"
        "com.tordato.radios.de" -> "2700"
        "com.tordato.radios.dk" -> "200"
        "com.tordato.radios.es" -> "2000"
        "com.tordato.radios.fi" -> "100"
        "com.tordato.radios.fr" -> "2400"
        "com.tordato.radios.gb" -> "2500"
        "com.tordato.radios.gt" -> "500"
        "com.tordato.radios.id" -> "500"
        "com.tordato.radios.in" -> "500"
        "com.tordato.radios.it" -> "2000"
        "com.tordato.radios.jp" -> "200"
        "com.tordato.radios.kr" -> "100"
        "com.tordato.radios.ma" -> "80"
        "com.tordato.radios.mx" -> "1500"
        "com.tordato.radios.my" -> "50"
        "com.tordato.radios.ng" -> "150"
        "com.tordato.radios.nl" -> "1000"
        "com.tordato.radios.no" -> "200"
        "com.tordato.radios.nz" -> "200"
        "com.tordato.radios.pe" -> "1000"
        "com.tordato.radios.ph" -> "500"
        "com.tordato.radios.pl" -> "700"
        "com.tordato.radios.se" -> "250"
        "com.tordato.radios.sg" -> "30"
        "com.tordato.radios.th" -> "200"
        "com.tordato.radios.tr" -> "800"
        "com.tordato.radios.tw" -> "100"
        "com.tordato.radios.ua" -> "150"
        "com.tordato.radios.ve" -> "300"
        "com.tordato.radios.vn" -> "30"
        "com.tordato.radios.za" -> "200"
        "com.tordato.radios.arabic" -> "500"
        else -> null
    }

    /**
     * Target of the listen button. Its request code 2184 differs from the per-station codes 1895
     * to 1898, so it never replaces one of them. FLAG_IMMUTABLE is required for apps targeting
     * Android 12 and higher, and FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
     * intent.
     */
    fun createPendingIntent(context: Application): PendingIntent =
        PendingIntent.getActivity(
            context,
            2184,
            SplashActivity.launchIntentFromSuggestionsListen(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * The slot position serves both as the offset for the request code and as the value handed on
     * to the launch intent.
     */
    fun createPendingIntent(
        context: Application,
        position: Int,
        recentContentType: RecentContentType
    ): PendingIntent =
        getDeeplinkIntent(
            context = context,
            recentContentType = recentContentType,
            requestCode = position,
            flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    fun getDeeplinkIntent(
        context: Application,
        recentContentType: RecentContentType,
        requestCode: Int,
        flags: Int
    ): PendingIntent =
        when (recentContentType) {
            is RecentContentType.Radio -> PendingIntent.getActivity(
                context,
                1894 + requestCode,
                SplashActivity.launchIntentFromSuggestionsPlayable(
                    context,
                    AppLinksParser.playRadioUri(recentContentType.radioId),
                    requestCode
                ),
                flags
            )
        }

    /**
     * Binds the four action_play buttons in argument order, the first PendingIntent to slot 1 and
     * so on; swapping the arguments would start the wrong station.
     */
    fun RemoteViews.setPlayableClickEvents(
        recent1PendingIntent: PendingIntent,
        recent2PendingIntent: PendingIntent,
        recent3PendingIntent: PendingIntent,
        recent4PendingIntent: PendingIntent
    ) {
        this.setOnClickPendingIntent(R.id.action_play_1, recent1PendingIntent)
        this.setOnClickPendingIntent(R.id.action_play_2, recent2PendingIntent)
        this.setOnClickPendingIntent(R.id.action_play_3, recent3PendingIntent)
        this.setOnClickPendingIntent(R.id.action_play_4, recent4PendingIntent)
    }

    /**
     * Writes each playable's title and artwork into its matching slot of this layout.
     */
    fun RemoteViews.setPlayableMetadata(
        notification: Notification,
        recent1Radio: Playable,
        recent2Radio: Playable,
        recent3Radio: Playable,
        recent4Radio: Playable,
        imageCornerRadius: Float,
        imageSizePx: Int
    ) {
        this.setTextViewText(R.id.tv_play_1, recent1Radio.title)
        this.setTextViewText(R.id.tv_play_2, recent2Radio.title)
        this.setTextViewText(R.id.tv_play_3, recent3Radio.title)
        this.setTextViewText(R.id.tv_play_4, recent4Radio.title)
        this.loadRemoteImage(R.id.iv_play_1, recent1Radio.imageURL, notification, imageCornerRadius, imageSizePx)
        this.loadRemoteImage(R.id.iv_play_2, recent2Radio.imageURL, notification, imageCornerRadius, imageSizePx)
        this.loadRemoteImage(R.id.iv_play_3, recent3Radio.imageURL, notification, imageCornerRadius, imageSizePx)
        this.loadRemoteImage(R.id.iv_play_4, recent4Radio.imageURL, notification, imageCornerRadius, imageSizePx)
    }

    /**
     * Resizes the image to an imageSizePx square and rounds its corners, then loads it
     * asynchronously; when the load finishes, the bitmap is set on this RemoteViews and the
     * notification is re-posted under NOTIFICATION_ID. Empty URLs are skipped because Picasso
     * rejects an empty path.
     */
    fun RemoteViews.loadRemoteImage(
        viewId: Int,
        imageURL: String,
        notification: Notification,
        imageCornerRadius: Float,
        imageSizePx: Int
    ) {
        if (imageURL.isNotEmpty()) {
            Picasso
                .get()
                .load(imageURL)
                .resize(imageSizePx, imageSizePx)
                .transform(RoundedRectTransformation(imageCornerRadius))
                .tag(PICASSO_TAG)
                .into(this, viewId, NOTIFICATION_ID, notification)
        }
    }

    /**
     * Uses the system display metrics, which need no context and give the full screen width in
     * pixels.
     */
    fun getScreenWidthPx(): Int =
        Resources.getSystem().displayMetrics.widthPixels
}
