package com.tellarex.app.platform.round

import android.app.Notification
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.tellarex.app.R

/**
 * Posts the round notifications.
 *
 * - **Round timer** — an ongoing, *promotable* countdown driven by the chronometer's
 *   count-down mode against the round-end instant, so it does not need to be re-posted every tick.
 * - **Round ended** — a high-importance *alarm* notification on a channel with the end chime and
 *   vibration pattern. It is auto-cancelled when tapped; [cancelTimeUp] removes it otherwise.
 * - **Player live** — the player's ongoing round notification on its own channel and id.
 */
internal object RoundNotifications {

    /** Notification id of the round timer. */
    const val TIMER_ID = 1001
    /**
     * Kept distinct from TIMER_ID so the round-ended alarm never replaces the ongoing countdown,
     * and cancelTimeUp can remove it alone.
     */
    private const val END_ID = 1002

    /**
     * Channel ids persist on the device. Renaming one creates a new channel and leaves the old one
     * in the user's settings.
     */
    private const val TIMER_CHANNEL = "round.timer"
    private const val END_CHANNEL = "round.end"

    /** (Re)creates the timer and round-end channels. */
    fun ensureChannels(context: Context) {
        // Once a channel exists, Android ignores later changes to its importance, sound or
        // vibration. Only the name and description update, so changing the alarm behaviour needs a
        // new channel id.
        val timer = NotificationChannelCompat.Builder(TIMER_CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(context.getString(R.string.court_channel_timer_name))
            .setDescription(context.getString(R.string.court_channel_timer_description))
            .setShowBadge(false)
            .build()

        val end = NotificationChannelCompat.Builder(END_CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName(context.getString(R.string.court_channel_end_name))
            .setDescription(context.getString(R.string.court_channel_end_description))
            .setSound(chime(context), RoundAlarmPlayer.alarmAudio)
            .setVibrationEnabled(true)
            .setVibrationPattern(RoundAlarmPlayer.pulses)
            .build()

        // Safe to call repeatedly. Existing channels keep the user's own overrides.
        NotificationManagerCompat.from(context).createNotificationChannelsCompat(listOf(timer, end))
    }

    /** Posts (or updates) the alarming "round ended" notification. No-op without notification access. */
    fun postTimeUp(context: Context, roundNumber: Int, totalRounds: Int) {
        val manager = NotificationManagerCompat.from(context)
        // Returns without posting if the user has blocked notifications.
        if (!manager.areNotificationsEnabled()) return

        // One PendingIntent serves both the tap and the action button, so both open the app.
        val open = openApp(context)
        val notification = NotificationCompat.Builder(context, END_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_round)
            .setColor(ContextCompat.getColor(context, R.color.onepadel_champagne))
            .setContentTitle(context.getString(R.string.court_round_of, roundNumber, totalRounds))
            .setContentText(context.getString(R.string.court_notification_time_up))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, context.getString(R.string.court_notification_view_results), open)
            .build()

        // Swallows a failure such as a SecurityException when the permission is revoked between
        // the check above and this call.
        runCatching { manager.notify(END_ID, notification) }
    }

    /** Removes the "round ended" notification. */
    fun cancelTimeUp(context: Context) {
        NotificationManagerCompat.from(context).cancel(END_ID)
    }

    /**
     * Builds the live countdown notification. While counting down the chronometer runs to
     * [content]'s end instant; while paused it shows a static `MM:SS` without a timestamp.
     */
    fun countdown(context: Context, content: RoundCountdown): Notification {
        val builder = NotificationCompat.Builder(context, TIMER_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_round)
            .setColor(ContextCompat.getColor(context, R.color.onepadel_champagne))
            .setContentTitle(
                context.getString(R.string.court_live_round_of, content.roundNumber, content.totalRounds),
            )
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp(context))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            // Requests promotion to a Live Update.
            .setRequestPromotedOngoing(true)

        // Counting down: anchor the chronometer to the round-end instant.
        val end = content.endEpochMillis
        // A null end means the timer is paused. The chronometer is only used while there is an
        // instant to count toward.
        return if (end != null) {
            builder
                .setContentText(context.getString(R.string.court_live_playing))
                .setWhen(end)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .build()
        } else {
            // The formatted time is built once, so the content text and the short critical text
            // always show the same string.
            val remainder = arrayOf(RoundClock.mmss(content.secondsRemaining))
            builder
                .setContentText(context.getString(R.string.court_live_paused_at, *remainder))
                .setShowWhen(false)
                .setShortCriticalText(remainder[0])
                .build()
        }
    }

    /**
     * Posts (or re-posts) the player's ongoing live round notification. It mirrors [countdown]'s
     * chronometer but runs on its own channel and id; [cancelPlayerLive] removes it.
     *
     * @param title the notification's main line.
     * @param content the round counter plus the timer's state — live end (chronometer)
     *   or paused `MM:SS`, mirroring [countdown]'s two modes.
     */
    fun postPlayerLive(context: Context, title: String, content: PlayerLiveContent) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return

        // Created on every post because this channel is not part of ensureChannels. Re-creating an
        // existing channel is a no-op apart from the name and description.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(PLAYER_CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.live_channel_name))
                .setDescription(context.getString(R.string.live_channel_description))
                .setShowBadge(false)
                .build(),
        )

        // With no court, the line falls back to the plain round counter.
        val line = if (content.court != null) {
            context.getString(
                R.string.live_notification_round_court,
                content.roundNumber, content.totalRounds, content.court,
            )
        } else {
            context.getString(R.string.live_round_of, content.roundNumber, content.totalRounds)
        }

        val builder = NotificationCompat.Builder(context, PLAYER_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_round)
            .setColor(ContextCompat.getColor(context, R.color.onepadel_champagne))
            .setContentTitle(title)
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(content.open ?: openApp(context))
            // Requests promotion to a Live Update.
            .setRequestPromotedOngoing(true)
            // The system hides the notification if it is not updated within this time.
            .setTimeoutAfter(PLAYER_LIVE_TIMEOUT_MILLIS)

        // Running: anchor the chronometer to the round end. Paused: show the remaining time.
        val end = content.endEpochMillis
        // The system renders the countdown from the when-instant, so a running round needs no
        // re-post each second.
        val notification = if (end != null) {
            builder
                .setContentText(line)
                .setWhen(end)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .build()
        } else {
            // Paused with no pausedSeconds, only the round line is shown.
            val full = buildString {
                append(line)
                content.pausedSeconds?.let {
                    append(" · ").append(context.getString(R.string.court_live_paused_at, RoundClock.mmss(it)))
                }
            }
            builder.setContentText(full).setShowWhen(false).build()
        }

        // Failures to post are ignored, as in postTimeUp.
        runCatching { manager.notify(PLAYER_LIVE_ID, notification) }
    }

    /** Removes the player live notification. */
    fun cancelPlayerLive(context: Context) {
        NotificationManagerCompat.from(context).cancel(PLAYER_LIVE_ID)
    }

    private fun openApp(context: Context): PendingIntent {
        // Falls back to a bare main intent for the package when no launch activity is declared.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        // Request code 0 with FLAG_UPDATE_CURRENT means every caller shares and overwrites one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        return PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun chime(context: Context): Uri =
        Uri.parse(
            "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.round_end_chime}",
        )

    /** Channel for the player live notification (low importance). */
    private const val PLAYER_CHANNEL = "live.player"
    /**
     * Separate from 1001 and 1002, so the player notification coexists with the timer and
     * round-ended notifications.
     */
    private const val PLAYER_LIVE_ID = 1003

    /** Timeout for the player live notification (see [postPlayerLive]): 15 minutes. */
    private const val PLAYER_LIVE_TIMEOUT_MILLIS = 15 * 60 * 1000L
}
