package com.tellarex.app.platform.round

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the round-end alarm set by [RoundEndAlarm]. */
class RoundEndReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        RoundEndAlarm.fired(context, intent)
    }
}
