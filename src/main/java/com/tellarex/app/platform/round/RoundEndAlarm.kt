package com.tellarex.app.platform.round

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Scheduling, cancellation, firing and remembering of the round-end
 * alarm. The alarm is exact when the system allows it, and inexact
 * otherwise.
 */
object RoundEndAlarm {

    private const val EXTRA_ROUND = "round"
    private const val EXTRA_TOTAL = "total"

    /** The end of the scheduled round — or nothing. */
    var pendingEndEpochMillis: Long? = null
        private set
    /**
     * Kept so fireIfPending can still name the round after the OS alarm is cancelled.
     */
    private var pendingRound = 0
    private var pendingTotal = 0

    /** Remember and set the alarm — the old one is replaced. */
    fun schedule(
        context: Context,
        endEpochMillis: Long,
        roundNumber: Int,
        totalRounds: Int,
    ) {
        val alarms = alarms(context)
        // Request code 0 and the same receiver give one alarm slot: an equal PendingIntent
        // replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
        val operation = operation(context, roundNumber, totalRounds)

        if (canBeExact(context)) {
            // setExactAndAllowWhileIdle throws a SecurityException if the exact-alarm grant is
            // gone between the check and this call.
            try {
                alarms.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, endEpochMillis, operation,
                )
            } catch (_: Throwable) {
                // Exact alarms refused — a late alarm is better than none.
                alarms.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, endEpochMillis, operation,
                )
            }
        } else {
            alarms.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, endEpochMillis, operation,
            )
        }

        // Recorded only after the alarm is set, so a throwing fallback leaves no pending end
        // behind.
        pendingEndEpochMillis = endEpochMillis
        pendingRound = roundNumber
        pendingTotal = totalRounds
    }

    /** Cancel the scheduled alarm. */
    fun cancel(context: Context) {
        // PendingIntent matching ignores extras, so this cancels the alarm even if the numbers
        // differ from those scheduled.
        alarms(context).cancel(
            operation(context, pendingRound, pendingTotal),
        )
        pendingEndEpochMillis = null
    }

    /** The alarm fired — called from the broadcast receiver. */
    fun fired(context: Context, intent: Intent) {
        timeUp(
            context,
            intent.getIntExtra(EXTRA_ROUND, 0),
            intent.getIntExtra(EXTRA_TOTAL, 0),
        )
    }

    /** Fire a pending alarm right away, if there is one. */
    fun fireIfPending(context: Context) {
        // This state lives only in memory; after the process dies it is null and nothing fires
        // from here.
        pendingEndEpochMillis ?: return
        val round = pendingRound
        val total = pendingTotal
        cancel(context) // fire exactly once
        timeUp(context, round, total)
    }

    /** The round is up. */
    private fun timeUp(context: Context, round: Int, total: Int) {
        // Cleared here too, so after the receiver has fired, a later fireIfPending does nothing.
        pendingEndEpochMillis = null
        RoundTimerService.stop(context)
        // Only notify when the app is not in front of the player.
        if (!RoundAppVisibility.isVisible()) {
            RoundNotifications.postTimeUp(context, round, total)
        }
    }

    private fun alarms(context: Context): AlarmManager =
        context.getSystemService(AlarmManager::class.java)!!

    private fun operation(
        context: Context,
        roundNumber: Int,
        totalRounds: Int,
    ): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, RoundEndReceiver::class.java)
                .putExtra(EXTRA_ROUND, roundNumber)
                .putExtra(EXTRA_TOTAL, totalRounds),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Whether the alarm may be set exactly. */
    fun canBeExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            alarms(context).canScheduleExactAlarms()
}
