package com.tellarex.app.platform.round

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * The permission-state persistence seam — SharedPreferences around
 * two one-time flags.
 */
class OnePadelAlertsPermission(private val context: Context) {

    /**
     * These flags record that a prompt was shown, not how it was answered; nothing here clears
     * them, so each prompt is offered once until app data is cleared.
     */
    private val asked =
        context.getSharedPreferences("onepadel.alerts", Context.MODE_PRIVATE)

    /** True when POST_NOTIFICATIONS has not been answered yet. */
    val notificationsUnanswered: Boolean
        get() = Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED &&
            !asked.getBoolean(NOTIFICATIONS, false)

    /** True when exact alarms have not been offered yet. */
    val exactAlarmsUnanswered: Boolean
        get() = !RoundEndAlarm.canBeExact(context) &&
            !asked.getBoolean(EXACT_ALARMS, false)

    /** True when there is something left to ask. */
    val needsAsking: Boolean
        get() = notificationsUnanswered || exactAlarmsUnanswered

    /**
     * apply() writes to disk later but updates the in-memory value at once, so the getters see the
     * flag right away.
     */
    fun markNotificationsAsked() {
        asked.edit().putBoolean(NOTIFICATIONS, true).apply()
    }

    fun markExactAlarmsAsked() {
        asked.edit().putBoolean(EXACT_ALARMS, true).apply()
    }

    /** The system settings page in which exact alarms may be granted. */
    fun exactAlarmsSettings(): Intent =
        Intent(
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:${context.packageName}"),
        )

    /**
     * Stored key names: renaming one makes old flags read false and the prompt appears again.
     */
    private companion object {
        const val NOTIFICATIONS = "askedNotifications"
        const val EXACT_ALARMS = "askedExactAlarms"
    }
}
