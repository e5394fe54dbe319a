package com.tellarex.app.platform.round

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.tellarex.app.OnePadelApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The foreground service that keeps the round countdown ([RoundNotifications.countdown]) in the
 * tray while a round runs or is paused. It follows the organizer's state and stops itself once
 * there is no round time left to show.
 */
class RoundTimerService : Service() {
    private val scope = MainScope()
    private var following: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val organizer = (application as OnePadelApplication).container.organizer
        val state = organizer.state.value
        // Started as a foreground service, so it goes to the foreground at once, even when it
        // stops right after for want of a round.
        val first = RoundCountdown.of(state)
            ?: RoundCountdown(state.currentRoundNumber, state.totalRounds, RoundEndAlarm.pendingEndEpochMillis, state.timeRemaining)
        ServiceCompat.startForeground(
            this,
            RoundNotifications.TIMER_ID,
            RoundNotifications.countdown(this, first),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
        following?.cancel()
        following = scope.launch {
            organizer.state.map(RoundCountdown::of).distinctUntilChanged().collect { countdown ->
                if (countdown == null) {
                    stopSelf()
                } else {
                    runCatching {
                        NotificationManagerCompat.from(this@RoundTimerService)
                            .notify(RoundNotifications.TIMER_ID, RoundNotifications.countdown(this@RoundTimerService, countdown))
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, RoundTimerService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RoundTimerService::class.java))
        }
    }
}
