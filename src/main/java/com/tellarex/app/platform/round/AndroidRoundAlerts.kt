package com.tellarex.app.platform.round

import android.app.Application
import com.tellarex.core.organizer.RoundAlerts

/**
 * Android's round-end alerts, plugged into the core organizer.
 *
 * The end of the round is scheduled as an alarm with the OS and
 * cancelled when the round no longer runs; the sound is played while
 * the app is around, and a time-up notice is cleared while the app is
 * visible.
 */
class AndroidRoundAlerts(
    private val application: Application,
    private val clock: () -> Long = System::currentTimeMillis,
) : RoundAlerts {

    /**
     * Channels have to exist before any notice is posted, and visibility tracking has to be
     * running before isVisible is asked.
     */
    init {
        RoundNotifications.ensureChannels(application)
        RoundAppVisibility.register(application)
    }

    override fun schedule(
        secondsFromNow: Int,
        roundNumber: Int,
        totalRounds: Int,
    ) {
        // A zero or negative delay is raised to one second, so the alarm always lies ahead of now:
        // 90 s gives now + 90 000 ms, 0 gives now + 1 000 ms.
        RoundEndAlarm.schedule(
            application,
            clock() + secondsFromNow.coerceAtLeast(1) * 1000L,
            roundNumber,
            totalRounds,
        )
        RoundTimerService.start(application)
    }

    override fun cancel() {
        RoundEndAlarm.cancel(application)
        RoundAlarmPlayer.stop()
    }

    override fun clearDelivered() {
        // While the app is in front, the sound has already told the
        // player; a notice in the tray would say it twice.
        if (RoundAppVisibility.isVisible()) RoundNotifications.cancelTimeUp(application)
    }

    override fun playRoundEnd() {
        RoundAlarmPlayer.play(application)
    }
}
