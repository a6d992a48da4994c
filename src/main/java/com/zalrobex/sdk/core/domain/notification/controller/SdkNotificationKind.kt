/*
 * Models which notification the SDK shows, as a sealed hierarchy whose members each carry an
 * SdkNotificationType. Plain kinds are singletons, while CoverageCustom, Custom and
 * CustomForeground carry content. Custom can also build a ready Android Notification on a fixed
 * channel, with a tap action that opens that channel's system settings. Callers get a kind through
 * the companion get functions, which map a type given as an int or an enum to its kind.
 */
package com.zalrobex.sdk.core.domain.notification.controller

import android.app.Notification
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings

import androidx.annotation.Keep
import androidx.annotation.RequiresApi

import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.weplansdk.AppStateUtils
import com.zalrobex.weplansdk.NotificationIdentifier
import com.zalrobex.weplansdk.PendingIntentUtils
import com.zalrobex.weplansdk.SdkNotificationInfoProvider
import com.zalrobex.weplansdk.SdkNotificationType

@Keep
internal sealed class SdkNotificationKind(internal val type: SdkNotificationType) {

    internal object None : SdkNotificationKind(SdkNotificationType.None)
    internal object Start : SdkNotificationKind(SdkNotificationType.Start)
    internal object Background : SdkNotificationKind(SdkNotificationType.Background)
    internal object CoverageDefault : SdkNotificationKind(SdkNotificationType.CoverageDefault)
    internal object CoverageInfo : SdkNotificationKind(SdkNotificationType.CoverageInfo)
    internal object AdvancedCoverage : SdkNotificationKind(SdkNotificationType.CoverageAdvanced)
    /**
     * Only title and body are stored, and the icon always comes from SdkNotificationInfo.Default,
     * so an icon in the info passed to get is dropped.
     */
    internal class CoverageCustom(
        private val title: String,
        private val body: String
    ) : SdkNotificationKind(SdkNotificationType.CoverageCustom), SdkNotificationInfoProvider {

        override val sdkNotificationInfo: SdkNotificationInfo = object : SdkNotificationInfo {
            override val iconResourceId: Int
                get() = SdkNotificationInfo.Default.iconResourceId
            override val title: String
                get() = this@CoverageCustom.title
            override val body: String
                get() = this@CoverageCustom.body
        }
    }

    internal object Throughput: SdkNotificationKind(SdkNotificationType.Throughput)
    /**
     * sdkNotificationInfo has no initializer, so each constructor must assign it: the first stores
     * a ready info, and the second wraps a raw icon, title and body in an anonymous info.
     */
    internal class Custom : SdkNotificationKind, NotificationIdentifier, SdkNotificationInfoProvider {

        private val context: Context

        constructor(context: Context, notificationInfo: SdkNotificationInfo) : super(SdkNotificationType.Custom) {
            this.context = context
            this.sdkNotificationInfo = notificationInfo
        }

        constructor(
            context: Context,
            iconResource: Int,
            notificationTitle: String,
            notificationBody: String
        ) : super(SdkNotificationType.Custom) {
            this.context = context
            this.sdkNotificationInfo = object : SdkNotificationInfo {
                override val iconResourceId: Int = iconResource
                override val title: String = notificationTitle
                override val body: String = notificationBody
            }
        }

        /**
         * One fixed id, shared by every Custom instance whatever its content.
         */
        override val notificationId: Int = 27071987

        override val sdkNotificationInfo: SdkNotificationInfo

        /**
         * Builds a new Notification on each read and needs API 26, because Notification.Builder
         * with a channel id exists only from then. The coverage_analytics channel here must match
         * the one in createSettingsPendingIntent, so that a tap opens this channel's settings.
         */
        @get:RequiresApi(Build.VERSION_CODES.O)
        val appHostNotification: Notification
            get() {
                // Falls back to the default icon when the custom resource cannot be used
                val notificationIcon: Icon? = try {
                    Icon.createWithResource(context, sdkNotificationInfo.iconResourceId)?: Icon.createWithResource(context, SdkNotificationInfo.Default.iconResourceId)
                } catch (e: Exception) {
                    Icon.createWithResource(context, SdkNotificationInfo.Default.iconResourceId)
                }

                val notificationBuilder = Notification.Builder(context, "coverage_analytics")
                    .setContentTitle(sdkNotificationInfo.title)
                    .setContentText(sdkNotificationInfo.body)
                    .setStyle(Notification.InboxStyle().setSummaryText(sdkNotificationInfo.body).setBigContentTitle(sdkNotificationInfo.title))
                    .setSmallIcon(notificationIcon)
                    .setChannelId("coverage_analytics")
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setChannelId("coverage_analytics")

                // The tap action is set only when a PendingIntent was obtained; without one the
                // notification has no tap action.
                createSettingsPendingIntent()?.let { pendingIntent ->
                    notificationBuilder.setContentIntent(pendingIntent)
                }

                // FOREGROUND_SERVICE_IMMEDIATE exists from API 31, so it is applied only when the
                // OSVersionUtils check is true. It asks the system to show a foreground service's
                // notification without delay.
                if (OSVersionUtils.isGreaterOrEqualThanT()) {
                    notificationBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                }

                return notificationBuilder.build()
            }

        // Opens the system settings screen of the notification channel
        private fun createSettingsPendingIntent(): PendingIntent? {

            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context; the
            // package and channel extras select this app's coverage_analytics channel.
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "coverage_analytics")

            // addNextIntentWithParentStack also adds any declared parent activities; the
            // PendingIntent uses request code 0 and flags from PendingIntentUtils.getFlags.
            return TaskStackBuilder.create(context).run {
                this.addNextIntentWithParentStack(intent)
                getPendingIntent(0, PendingIntentUtils.getFlags(context))
            }
        }
    }
    /**
     * Holds a Notification built by the caller together with the caller's id; appHostNotification
     * returns that same instance on each read.
     */
    internal class CustomForeground(
        override val notificationId: Int,
        private val notification: Notification
    ) : SdkNotificationKind(SdkNotificationType.CustomForeground), NotificationIdentifier {
        val appHostNotification: Notification
            get() = notification
    }

    internal companion object {
        /**
         * Converts the raw int through SdkNotificationType.fromInt and delegates, so both
         * overloads share one mapping and one fallback policy.
         */
        internal fun get(
            context: Context,
            type: Int,
            notification: Notification? = null,
            notificationId: Int = -1,
            customNotificationInfo: SdkNotificationInfo? = null
        ): SdkNotificationKind {
            return get(context, SdkNotificationType.fromInt(type), notification, notificationId, customNotificationInfo)
        }

        // Kinds whose required data is missing fall back to Background
        internal fun get(
            context: Context,
            sdkNotificationType: SdkNotificationType,
            notification: Notification? = null,
            notificationId: Int = -1,
            customNotificationInfo: SdkNotificationInfo? = null
        ): SdkNotificationKind {
            // The when has no else branch, so a new SdkNotificationType constant fails to compile
            // here until it gets a branch.
            return when (sdkNotificationType) {
                SdkNotificationType.None -> None
                SdkNotificationType.Start -> Start
                SdkNotificationType.Background -> Background
                SdkNotificationType.CoverageDefault -> CoverageDefault
                SdkNotificationType.CoverageInfo -> CoverageInfo
                SdkNotificationType.CoverageAdvanced -> AdvancedCoverage
                // Example: a null customNotificationInfo gives Background, while an info with
                // title A and body B gives CoverageCustom(A, B).
                SdkNotificationType.CoverageCustom -> customNotificationInfo?.let {
                    CoverageCustom(
                        it.title,
                        it.body
                    )
                } ?: Background
                SdkNotificationType.Custom -> customNotificationInfo?.let { Custom(context, it) } ?: Background
                // Even with a notification supplied, the result is Background while AppStateUtils
                // reports the app in background; otherwise the caller's notificationId is used,
                // which is -1 when omitted.
                SdkNotificationType.CustomForeground -> notification?.let {
                    if (AppStateUtils.isInBackground(context)) Background else CustomForeground(
                        notificationId,
                        it
                    )
                } ?: Background
                SdkNotificationType.Throughput -> Throughput
            }
        }
    }
}
