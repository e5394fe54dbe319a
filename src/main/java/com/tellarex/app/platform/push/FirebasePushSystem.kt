/*
 * Reports whether the app may post notifications and fetches the Firebase Cloud Messaging device
 * token, turning the callback-based token task into a suspending call whose failures are logged
 * and returned as null.
 */
package com.tellarex.app.platform.push

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.core.backend.OnePadelPushSystem
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * [OnePadelPushSystem] backed by Firebase Cloud Messaging.
 */
class FirebasePushSystem(private val context: Context) : OnePadelPushSystem {

    override fun notificationsAllowed(): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    override suspend fun deviceToken(): String? =
        try {
            // The coroutine stays suspended until the task's completion listener resumes it.
            suspendCancellableCoroutine { continuation ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        OnePadelLog.warning("Push", "FCM no dio token: ${task.exception?.message}")
                    }
                    // A failed task resumes with null, so callers cannot tell it apart from
                    // Firebase being unavailable.
                    continuation.resume(if (task.isSuccessful) task.result else null)
                }
            }
        } catch (error: IllegalStateException) {
            // Firebase is not set up: log it and report no token instead of crashing.
            OnePadelLog.warning("Push", "Firebase no está disponible: ${error.message}")
            null
        }
}
