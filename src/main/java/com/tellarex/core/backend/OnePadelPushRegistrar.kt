package com.tellarex.core.backend

import com.tellarex.core.auth.OnePadelPushSessionCredentials
import java.util.concurrent.CancellationException

/**
 * Keeps the backend's push-device record in step with the signed-in account. Platform pieces
 * (the device token and the notification permission) are reached through [OnePadelPushSystem];
 * the caller supplies [userId], [isSpanish], [region] and the credentials for releasing the device.
 */
class OnePadelPushRegistrar(
    private val client: OnePadelPushDeviceClient,
    private val system: OnePadelPushSystem,
    /** The current account id, or null while signed out. */
    private val userId: () -> String?,
    /** Whether the device registration is made for Spanish. */
    private val isSpanish: () -> Boolean,
    /** The region sent with the device registration. */
    private val region: () -> String,
    /** The push environment this build registers against (see [OnePadelPushEnvironment]). */
    private val environment: OnePadelPushEnvironment,
    private val isEnabled: Boolean,
) {
    var deviceToken: String? = null
        private set

    private var registered: Record? = null
    private var inFlight: Record? = null

    /** One complete re-registration check: refresh the token, then register if the state changed. Idempotent. */
    suspend fun refresh() {
        if (!isEnabled || userId() == null) return
        if (!system.notificationsAllowed()) return
        // A null token keeps the previously known one rather than erasing it.
        system.deviceToken()?.let { deviceToken = it }
        registerIfNeeded()
    }

    /** The token rotated: remember it and re-register under the current account. */
    suspend fun didReceiveNewToken(token: String) {
        deviceToken = token
        registerIfNeeded()
    }

    /**
     * Writes the listed device row when there is a token, a signed-in account and permission — and
     * re-writes it only when one of those has changed, so calling this repeatedly is cheap and
     * idempotent.
     */
    suspend fun registerIfNeeded() {
        if (!isEnabled) return
        val token = deviceToken ?: return
        val currentUserId = userId() ?: return
        if (!system.notificationsAllowed()) return

        val registration = OnePadelPushDeviceRegistration.of(
            token,
            environment,
            isSpanish(),
            region(),
        )
        val state = Record(currentUserId, registration)
        // Record holds the account id as well, so the same token re-registers after an account
        // switch; a matching in-flight write is not duplicated.
        if (state == registered || state == inFlight) return

        // Set before the suspending call so a concurrent call with the same state returns early
        // instead of sending a second write.
        inFlight = state
        try {
            client.registerPushDevice(registration)
            // Only set on success, and only while still ours: after a failure, or a release during
            // the write, registered is unchanged, so the next call retries.
            if (inFlight == state) registered = state
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates rather than being logged as a failed
            // registration.
            throw e
        } catch (e: Exception) {
            OnePadelLog.warning("Push", "No se pudo registrar el teléfono para avisos: ${e.message}")
        } finally {
            // Cleared only if still ours: a newer state or takeRelease may have replaced inFlight
            // during the suspension.
            if (inFlight == state) {
                inFlight = null
            }
        }
    }

    /** Removes this phone's device row before it is signed out, so the account stops receiving its pushes. */
    suspend fun releaseForSignOut(credentials: OnePadelPushSessionCredentials?) {
        // No token or no credentials means the backend is not contacted at all.
        val (token, creds) = takeRelease(credentials) ?: return
        try {
            client.unregisterPushDevice(token, creds)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            OnePadelLog.warning("Push", "No se pudo dar de baja el teléfono al cerrar sesión: ${e.message}")
        }
    }

    /**
     * Removes this phone's device row before the account is deleted. Failures other than
     * cancellation are swallowed.
     */
    suspend fun releaseForAccountDeletion(credentials: OnePadelPushSessionCredentials?) {
        val (token, creds) = takeRelease(credentials) ?: return
        try {
            client.unregisterPushDevice(token, creds)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    /** Forget what was registered (so the next sign-in registers fresh) and hand back what the push backend needs. */
    private fun takeRelease(
        credentials: OnePadelPushSessionCredentials?,
    ): Pair<String, OnePadelPushSessionCredentials>? {
        // Cleared before the early returns, so even with no token or credentials the next sign-in
        // registers fresh.
        registered = null
        inFlight = null
        if (!isEnabled) return null
        val token = deviceToken ?: return null
        val creds = credentials ?: return null
        return token to creds
    }

    private data class Record(
        val userId: String,
        val registration: OnePadelPushDeviceRegistration,
    )
}
