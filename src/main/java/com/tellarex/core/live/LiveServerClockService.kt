package com.tellarex.core.live

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.watchlink.LiveServerClock
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Keeps an estimate of the server clock so live timers anchor to the
 * server's time rather than the local wall clock.
 *
 * [start] samples immediately and then every [periodMillis] in the
 * injected [CoroutineScope]; [stop] cancels. Ref-counted so several
 * owners may share one sampling loop.
 *
 * [sample] pairs one monotonic read before and one after the round trip
 * to the server and folds it into [clock]. [hasEstimate] tells whether
 * any sample has been taken yet.
 *
 * A [SocialSyncError.FeatureNotDeployed] or an
 * [AuthServiceError.NotConfigured] latches [isAvailable] to `false` and
 * sampling stops.
 */
class LiveServerClockService(
    private val client: LiveTimerClient,
    private val scope: CoroutineScope,
    /** Monotonic clock. */
    private val monotonic: () -> Long,
    /** Wall clock, used only for display conversion. */
    private val wall: () -> Long = { System.currentTimeMillis() },
    private val periodMillis: Long = 60_000L,
    private val sampleTimeoutMillis: Long = 3_000L,
    private val sampleContext: CoroutineContext = Dispatchers.IO,
    val clock: LiveServerClock = LiveServerClock(),
) {
    private var job: Job? = null
    private val owners = LinkedHashSet<Any>()

    private val mutableRevision = MutableStateFlow(0L)

    /** Ticks whenever a sample improves the estimate. */
    val revision: StateFlow<Long> = mutableRevision.asStateFlow()

    private val mutableAvailable = MutableStateFlow<Boolean?>(null)

    /** `null` = unknown, `true` = sampling works, `false` = not deployed or not configured. */
    val isAvailable: StateFlow<Boolean?> = mutableAvailable.asStateFlow()

    val hasEstimate: Boolean get() = clock.best != null

    fun start(owner: Any) {
        // A set, so the same owner calling start twice counts once, and a single stop from it ends
        // sampling. Only the first owner launches the loop.
        synchronized(owners) {
            val first = owners.add(owner) && owners.size == 1
            if (!first) return
            job?.cancel()
            job = scope.launch {
                // Burst at start, then one sample per period for drift refresh.
                sampleBurst()
                // Keeps running after a latch to false, but each sample then returns at once.
                while (isActive) {
                    delay(periodMillis)
                    sample()
                }
            }
        }
    }

    fun stop(owner: Any) {
        // Only removing the last owner cancels. Stopping an unknown owner does nothing.
        synchronized(owners) {
            val last = owners.remove(owner) && owners.isEmpty()
            if (!last) return
            job?.cancel()
            job = null
        }
    }

    /** A burst of rapid samples; returns how many succeeded. */
    suspend fun sampleBurst(count: Int = BURST_COUNT): Int {
        var ok = 0
        repeat(count) {
            if (sample()) ok++
            if (mutableAvailable.value == false) return ok
        }
        // Warn when the achieved estimate is of low quality.
        if (ok > 0 && clock.isLowQuality) {
            OnePadelLog.warning(
                "live",
                "server clock: low quality (best round trip ${clock.best?.roundTripMillis} ms)",
            )
        }
        return ok
    }

    /**
     * One sample: clock-before → server time → clock-after, folded
     * into the estimate. Returns whether the server answered. Latches
     * [isAvailable] to `false` when the feature is not deployed or not
     * configured.
     */
    suspend fun sample(): Boolean {
        // Once latched false, no further server calls are made. Only addSample sets it back to
        // true.
        if (mutableAvailable.value == false) return false
        return try {
            withContext(sampleContext) {
                // Both monotonic reads sit inside sampleContext, so the round trip brackets only
                // the server call and not the dispatcher switch.
                val before = monotonic()
                val ms = withTimeoutOrNull(sampleTimeoutMillis) { client.serverNow() }
                    ?: return@withContext false
                val after = monotonic()
                // Revision ticks only when add reports an improved estimate. A successful answer
                // still marks the service available.
                if (clock.add(before, after, ms)) mutableRevision.update { it + 1 }
                mutableAvailable.value = true
                true
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancelling the job from stop() ends the loop; the catch-all below would
            // otherwise swallow it. A timeout never reaches here, because withTimeoutOrNull turns
            // it into null.
            throw cancelled
        } catch (notDeployed: SocialSyncError.FeatureNotDeployed) {
            mutableAvailable.value = false
            false
        } catch (notConfigured: AuthServiceError.NotConfigured) {
            mutableAvailable.value = false
            false
        } catch (_: Exception) {
            // Transient failure — silent, retried next loop.
            false
        }
    }

    /** Fold one already-measured sample. */
    fun addSample(sentMonotonic: Long, receivedMonotonic: Long, serverMillis: Long) {
        if (clock.add(sentMonotonic, receivedMonotonic, serverMillis)) {
            mutableRevision.update { it + 1 }
        }
        mutableAvailable.value = true
    }

    /** Current monotonic-clock instant. */
    fun monotonicNow(): Long = monotonic()

    /** Milliseconds until [serverMillis] on this device's monotonic
        clock, or `null` before the first sample. */
    fun millisUntil(serverMillis: Long): Long? {
        val instant = clock.monotonicAt(serverMillis) ?: return null
        // Negative once the instant has passed, e.g. 1_000 - 1_400 = -400.
        return instant - monotonic()
    }

    /** Estimated server time at this instant. */
    fun serverNow(): Long? = clock.serverMillisAt(monotonic())

    /** A server instant re-expressed on the wall clock, for display. */
    fun toWall(serverMillis: Long): Long? {
        val nowWall = wall()
        val nowServer = serverNow() ?: return null
        // Shifts by the same offset on both clocks, e.g. wall 1_000_000 and server 1_000_500 with
        // serverMillis 1_001_500 give 1_001_000.
        return nowWall + (serverMillis - nowServer)
    }

    /** A wall-clock instant expressed on the server clock. */
    fun toServer(wallMillis: Long): Long? {
        val nowWall = wall()
        val nowServer = serverNow() ?: return null
        return nowServer + (wallMillis - nowWall)
    }

    private companion object {
        const val BURST_COUNT = 5
    }
}
