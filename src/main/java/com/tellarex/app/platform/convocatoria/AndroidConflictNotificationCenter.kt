/*
 * Posts a repeated-name notice as a system notification. deliver first checks that the user allows
 * notifications for the app and makes sure the push channel exists. It then builds the text
 * through ConvocatoriaConflictCopy and a view intent for the notice's link that only this app's
 * package can handle. Finally it posts the notification with the notice's identifier as tag and id
 * 0, so a later notice with the same identifier replaces the earlier one in the tray.
 */
package com.tellarex.app.platform.convocatoria

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.ConvocatoriaConflictCopy
import com.tellarex.app.platform.push.OnePadelPushNotifications
import com.tellarex.core.series.ConvocatoriaConflictNotificationCenter
import com.tellarex.core.series.ConvocatoriaNameConflictNotice

/**
 * Shows a repeated-name notice as a notification on the push channel, tagged with its
 * identifier so a repeat replaces it; tapping opens the convocatoria's link in the app.
 */
class AndroidConflictNotificationCenter(private val context: Context) : ConvocatoriaConflictNotificationCenter {

    override suspend fun deliver(notice: ConvocatoriaNameConflictNotice) {
        val manager = NotificationManagerCompat.from(context)
        // Returns before any work when notifications are off for the app, so nothing is built for
        // a notice that could not be shown.
        if (!manager.areNotificationsEnabled()) return
        // The channel must exist before posting, since the builder names
        // OnePadelPushNotifications.CHANNEL_ID and Android 8 and later show nothing on a channel
        // that was never created.
        OnePadelPushNotifications.ensureChannel(context)
        val resources = context.resources
        // A notice without a convocatoria title falls back to the generic series string.
        val body = ConvocatoriaConflictCopy.notificationBody(
            resources,
            notice.convocatoriaTitle ?: context.getString(R.string.common_series),
            notice.displayName,
            notice.memberCount,
        )
        // setPackage limits the link to this app, so the system doesn't offer other apps that
        // handle the same URI.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(notice.link)).setPackage(context.packageName)
        // The identifier's hash is the request code, so each notice gets its own PendingIntent.
        // With FLAG_UPDATE_CURRENT, a repeat of the same identifier updates the existing intent's
        // link instead of making another.
        val notification = NotificationCompat.Builder(context, OnePadelPushNotifications.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_round)
            .setColor(ContextCompat.getColor(context, R.color.onepadel_champagne))
            .setContentTitle(ConvocatoriaConflictCopy.notificationTitle(resources))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    notice.notificationIdentifier.hashCode(),
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        // A failure while posting, such as a revoked permission, leaves the notice unshown.
        runCatching { manager.notify(notice.notificationIdentifier, 0, notification) }
    }
}
