package com.tellarex.app.platform.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tellarex.app.AppContainer
import com.tellarex.app.OnePadelApplication
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Recepción de los pushes vía Firebase Cloud Messaging: registra el token nuevo y muestra la
 * notificación.
 *
 * Autopilot de marcador live: si llega un aviso `live_started`, enciende el seguimiento del
 * partido DESDE EL PROPIO push (con su `link` y su título), esperando como mucho
 * [WATCH_DEADLINE_MILLIS] antes de mostrar el aviso.
 */
class OnePadelPushService : FirebaseMessagingService() {
    private val container: AppContainer
        get() = (application as OnePadelApplication).container

    override fun onNewToken(token: String) {
        // Launched on the process scope so the token registration outlives this callback.
        container.appScope.launch { container.push.didReceiveNewToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Prefiere el bloque `notification`; admite también payloads solo `data`.
        val title = message.notification?.title ?: message.data["title"]
        val body = message.notification?.body ?: message.data["body"]
        // A push with neither title nor body is dropped before anything else, so a live_started
        // without text never starts following.
        if (title == null && body == null) return
        if (message.data["kind"] == LIVE_STARTED) {
            // Bloquea la entrega hasta que el seguimiento arranca o vence el tope de espera.
            runBlocking {
                // On timeout the follow call is cancelled and the notification is still shown, so
                // delivery waits at most eight seconds.
                withTimeoutOrNull(WATCH_DEADLINE_MILLIS) {
                    container.liveAutopilot.followFromPush(message.data["link"], title)
                }
            }
        }
        // The id hashes the message ID, or the send time when there is none, so a redelivered
        // message replaces its own notification.
        OnePadelPushNotifications.show(
            context = this,
            title = title,
            body = body,
            link = message.data["link"],
            id = (message.messageId ?: message.sentTime.toString()).hashCode(),
            kind = message.data["kind"],
        )
    }

    private companion object {
        /** El `kind` del payload DATA del aviso de partido live. */
        const val LIVE_STARTED = "live_started"

        /** Tope de espera del seguimiento lanzado desde el push. */
        const val WATCH_DEADLINE_MILLIS = 8_000L
    }
}
