package com.tellarex.app.platform.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.tellarex.app.R
import com.tellarex.app.ui.shell.MainActivity
import com.tellarex.app.ui.shell.OnePadelDeepLinks

/**
 * System-notification rendering for received pushes: the notification
 * channel, the heads-up notification, and tap/action routing to the app
 * links attached to a push. Series invitations get join / decline actions;
 * all other kinds get the default tap-through only.
 */
object OnePadelPushNotifications {

    /** Notification channel id. */
    const val CHANNEL_ID = "onepadel.avisos"

    /** Key of the push kind. */
    const val KIND_KEY = "kind"

    /** Intent extra carrying the tapped link. */
    const val LINK_KEY = "link"

    /**
     * Used with the push id in notify, so a repeated id replaces the earlier notification instead
     * of stacking.
     */
    const val TAG = "onepadel.push"

    /** Creates the notification channel (idempotent; API 26+). */
    fun ensureChannel(context: Context) {
        // Without a manager no channel can be created, so this quietly does nothing.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.push_channel_description)
        }
        // Creating a channel whose id already exists does not reset it, so this is safe to call
        // before every post.
        manager.createNotificationChannel(channel)
    }

    /**
     * Renders [title] and [body] (plus the invitation actions for a
     * series invite) as a heads-up notification; tapping routes to [link].
     */
    fun show(context: Context, title: String?, body: String?, link: String?, id: Int, kind: String? = null) {
        // A push with neither title nor body is dropped rather than shown as an empty
        // notification.
        if (title.isNullOrBlank() && body.isNullOrBlank()) return
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        // Ensured on every post so showing a notification never depends on an earlier setup call.
        ensureChannel(context)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_round)
            .setColor(ContextCompat.getColor(context, R.color.onepadel_champagne))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tapIntent(context, link, id))
        // Only a series invite with a usable link gets join and decline actions, and both use the
        // link returned here.
        val invite = SeriesInviteAction.invite(kind, link)
        if (invite != null) {
            builder.addAction(
                0,
                context.getString(R.string.push_action_join),
                SeriesInviteAction.joinIntent(context, invite, id),
            )
            builder.addAction(
                0,
                context.getString(R.string.push_action_decline),
                SeriesInviteAction.declineIntent(context, invite, id),
            )
        }
        // A failure while posting is swallowed; the push is then simply not shown.
        runCatching { manager.notify(TAG, id, builder.build()) }
    }

    /** The validated push link on a tap-through intent, or null. */
    fun tappedLink(intent: Intent): String? {
        val raw = intent.getStringExtra(LINK_KEY)?.trim() ?: return null
        // Only https links that have an in-app equivalent are returned; any other extra is
        // ignored.
        return raw.takeIf(::isAppLink)
    }

    private fun isAppLink(link: String): Boolean =
        OnePadelDeepLinks.schemeOf(link) == "https" &&
            OnePadelDeepLinks.appSchemeEquivalent(link) != null

    private fun tapIntent(context: Context, link: String?, id: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        // A missing or rejected link leaves a plain launch of MainActivity with no ACTION_VIEW
        // data.
        val url = link?.trim()?.takeIf(::isAppLink)
        if (url != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
        }
        // The push id is the request code, so each notification keeps its own intent; a repeated
        // id updates the link in place.
        return PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
