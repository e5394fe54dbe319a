package com.tellarex.app.platform.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the join / decline actions of an invitation notification. */
class SeriesInviteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SeriesInviteAction.handle(this, context, intent)
    }
}
