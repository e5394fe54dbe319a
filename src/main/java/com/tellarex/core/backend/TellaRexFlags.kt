package com.tellarex.core.backend

import com.tellarex.core.series.runCatchingSuspend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Flags app-wide. Se leen una sola vez con [AppFlagsClient] y se cachean en [KeyValueStore] para que
 * sobrevivan a reiniciar la app y rijan antes de iniciar sesión.
 *
 * El sync es fire-and-forget: una lectura remota sin datos no revierte el valor cacheado de sesiones
 * anteriores, y mientras tanto cada flag cae a su default.
 */
class TellaRexFlags(
    private val client: AppFlagsClient,
    private val prefs: KeyValueStore,
    private val scope: CoroutineScope,
    private val isEnabled: Boolean = true,
) {
    /** `true` salvo que la app flag `facebook_friends_at_sign_in` cacheada diga `false` explícitamente. */
    val facebookFriendsAtSignIn: Boolean
        get() = prefs.getString(STORE_PREFIX + FACEBOOK_FRIENDS_AT_SIGN_IN)?.toBooleanStrictOrNull() ?: true

    /** `true` solo si la app flag `facebook_friends_at_sign_in` cacheada es `true`; sin dato, `false`. */
    val facebookFriendsConfirmed: Boolean
        get() = prefs.getString(STORE_PREFIX + FACEBOOK_FRIENDS_AT_SIGN_IN)?.toBooleanStrictOrNull() ?: false

    // Una sola lectura exitosa por instancia; `reading` es la lectura en curso, si la hay.
    @Volatile
    private var hasRead = false
    private var reading: Deferred<Unit>? = null

    /**
     * Lee las app flags remotas en background (fire-and-forget). Si ya se leyó, o el flujo está apagado,
     * no hace nada y devuelve `null`. Devuelve el `Deferred` para que quien quiera ESPERAR el resultado
     * pueda `await`arlo. Re-lanzable: si la lectura anterior ya terminó sin éxito, crea una nueva.
     */
    @Synchronized
    fun refresh(): Deferred<Unit>? {
        // When disabled or already read, the await functions return the cached value or default
        // without waiting.
        if (!isEnabled || hasRead) return null
        val active = reading
        // A read still running is shared rather than duplicated; a finished read that never set
        // hasRead falls through and starts a new one.
        if (active != null && active.isActive) return active

        return scope.async { read() }.also { reading = it }
    }

    /**
     * Levanta el refresh y espera a lo sumo [timeoutMillis]; si el dato no llegó a tiempo, devuelve lo
     * último conocido (el ya cacheado, o el default `true`).
     */
    suspend fun awaitFacebookFriendsAtSignIn(timeoutMillis: Long = SIGN_IN_WAIT_MILLIS): Boolean {
        val deferred = refresh()
        if (deferred != null) {
            // The timeout only stops waiting; the async read keeps going and may still cache its
            // value for later calls.
            withTimeoutOrNull(timeoutMillis) { deferred.await() }
        }

        return facebookFriendsAtSignIn
    }

    /**
     * Igual que [awaitFacebookFriendsAtSignIn], pero sin dato conocido devuelve `false`.
     */
    suspend fun awaitFacebookFriendsConfirmed(timeoutMillis: Long = SIGN_IN_WAIT_MILLIS): Boolean {
        val deferred = refresh()
        if (deferred != null) {
            withTimeoutOrNull(timeoutMillis) { deferred.await() }
        }

        return facebookFriendsConfirmed
    }

    private suspend fun read() {
        // A failed fetch (null) leaves the previously cached value untouched.
        val remote = runCatchingSuspend { client.fetch() }.getOrNull() ?: return
        remote[FACEBOOK_FRIENDS_AT_SIGN_IN]?.let { enabled ->
            prefs.putString(STORE_PREFIX + FACEBOOK_FRIENDS_AT_SIGN_IN, enabled.toString())
        }
        // Set only after a non-null fetch, even when the key is absent, so a null fetch lets the
        // next refresh retry.
        hasRead = true
    }

    companion object {
        const val FACEBOOK_FRIENDS_AT_SIGN_IN = "facebook_friends_at_sign_in"

        /**
         * Espera máxima por defecto del refresh remoto en los `await*`. Si no llega a tiempo, se usa el
         * último valor cacheado (o el default).
         */
        const val SIGN_IN_WAIT_MILLIS = 2_000L

        private const val STORE_PREFIX = "onepadel.appFlags."
    }
}
