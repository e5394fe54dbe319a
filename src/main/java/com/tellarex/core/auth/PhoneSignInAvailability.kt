package com.tellarex.core.auth

import com.tellarex.core.backend.SupabaseHttp
import com.tellarex.core.backend.await
import com.tellarex.core.backend.bool
import com.tellarex.core.backend.obj
import com.tellarex.core.backend.parseObject
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether phone sign-in is switched on for this environment, read from GoTrue's settings
 * at `/auth/v1/settings`.
 */
class PhoneSignInAvailability(
    private val http: SupabaseHttp,
    private val clock: Clock = Clock.systemUTC(),
) {

    /** The last known answer; false until a read says otherwise. */
    private val _isEnabled = MutableStateFlow(false)
    val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

    /**
     * Guards validUntil and inFlight. The flow value is written outside this lock.
     */
    private val lock = Any()

    /** The cached answer is valid until this instant. */
    private var validUntil: Instant? = null

    /** The read already underway; concurrent callers join it instead of asking again. */
    private var inFlight: CompletableDeferred<Boolean>? = null

    /**
     * Returns the cached answer while it is fresh. Otherwise asks the server once, with
     * concurrent callers joining that read. A failed read counts as disabled and is cached
     * for a shorter time than a real answer.
     */
    suspend fun refresh(): Boolean {

        // The freshness check and the claim on inFlight happen under one lock, so exactly one
        // caller becomes the owner and asks the server.
        val (deferred, owner) = synchronized(lock) {

            val until = validUntil
            if (until != null && clock.instant() < until) return _isEnabled.value

            inFlight?.let { it to false }
                ?: (CompletableDeferred<Boolean>().also { inFlight = it } to true)
        }

        // Someone else is already asking; wait for their answer.
        if (!owner) return deferred.await()

        try {

            val reported = try {

                ask()

            } catch (error: CancellationException) {

                // Cancellation is not a failed read.
                throw error

            } catch (error: Exception) {

                // Any other failure is treated as an unknown answer.
                null
            }

            // A failed read shows the phone option as off.
            _isEnabled.value = reported ?: false

            synchronized(lock) {

                // Example: a failed read at 12:00:00 is retried from 12:00:30, while a real answer
                // holds until 12:05:00.
                validUntil = clock.instant().plus(if (reported == null) FAILURE_LIFETIME else ANSWER_LIFETIME)
            }

            return _isEnabled.value

        } finally {

            // Wake every caller joined to this read, whatever happened to it.
            synchronized(lock) {

                // Cleared only if this read still owns the slot, and cleared before completing, so
                // later callers start a new read.
                if (inFlight === deferred) inFlight = null
            }

            // After a cancellation validUntil is unchanged, so joined callers get the previous
            // value and the next call asks again.
            deferred.complete(_isEnabled.value)
        }
    }

    private suspend fun ask(): Boolean? {

        // An unconfigured backend counts as a failed read and is retried after FAILURE_LIFETIME.
        if (!http.config.isConfigured) return null

        // Keep a stalled request from holding up sign-in.
        val client = http.client.newBuilder()
            .callTimeout(10, TimeUnit.SECONDS)
            .build()

        val response = client.newCall(

            http.request(path = "/auth/v1/settings").get().build()

        ).await()

        // null marks a failed read, which is cached for a shorter time than an answer.
        if (!response.isSuccess) return null

        // A successful response without external.phone also counts as a failed read.
        return phoneEnabled(body = response.text)
    }

    companion object {

        /** How long a server answer is cached. */
        val ANSWER_LIFETIME: Duration = Duration.ofMinutes(5)

        /** How long a failed read is cached; shorter than [ANSWER_LIFETIME]. */
        val FAILURE_LIFETIME: Duration = Duration.ofSeconds(30)

        /** Reads `external.phone`; null when the body or either field is missing. */
        fun phoneEnabled(body: String): Boolean? =

            parseObject(body)?.obj("external")?.bool("phone")
    }
}
