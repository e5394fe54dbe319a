/*
 * Checks, under Robolectric and with a clock fixed at 1,000,000 ms, that AndroidRoundAlerts sets
 * an OS alarm at the round's end, starts RoundTimerService and records the end in RoundEndAlarm.
 * The first test hands the alarm's saved intent straight to RoundEndReceiver. It expects the
 * pending end cleared, the service stopped and one notification naming the round. The second test
 * covers a round already due and its cancellation.
 */
package com.tellarex.app.platform.round

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The round-end alarm: set with the OS when a round runs, and its firing tells a player who is away. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoundEndAlarmTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The fixed clock makes trigger times exact: 90 seconds from now gives 1,000,000 + 90,000 =
     * 1,090,000, the value checked against both the alarm and pendingEndEpochMillis.
     */
    private val alerts = AndroidRoundAlerts(app, clock = { 1_000_000L })

    @Test
    fun alarmSetForTheRoundEndFiresTheTimeUpNotice() {
        alerts.schedule(secondsFromNow = 90, roundNumber = 2, totalRounds = 5)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(1_090_000L, alarm.triggerAtTime)
        assertEquals(1_090_000L, RoundEndAlarm.pendingEndEpochMillis)
        assertEquals(RoundTimerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The OS delivers the alarm while no activity of the app is started.
        RoundEndReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)

        assertNull(RoundEndAlarm.pendingEndEpochMillis)
        assertEquals(RoundTimerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The title is court_round_of filled with round 2 of 5, the same numbers passed to
        // schedule.
        assertEquals(app.getString(com.tellarex.app.R.string.court_round_of, 2, 5), notice.extras.getString(NotificationCompat.EXTRA_TITLE))
    }

    @Test
    fun overdueRoundStillGetsAnAlarmAheadAndCancelRemovesIt() {
        alerts.schedule(secondsFromNow = 0, roundNumber = 1, totalRounds = 3)
        // A round with zero seconds left still gets an alarm one second ahead: 1,000,000 + 1,000 =
        // 1,001,000, later than the clock's current instant.
        assertEquals(1_001_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        alerts.cancel()
        assertNull(alarms.peekNextScheduledAlarm())
        assertNull(RoundEndAlarm.pendingEndEpochMillis)
        // Cancelled before it went off: nothing fires later from memory either.
        RoundEndAlarm.fireIfPending(app)
        // No notification after fireIfPending shows that cancel cleared the remembered end in
        // RoundEndAlarm as well as the OS alarm.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
