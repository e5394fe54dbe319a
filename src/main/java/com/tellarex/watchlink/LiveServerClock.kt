package com.tellarex.watchlink

/**
 * Offline server-clock estimate.
 *
 * Method:
 *  1. each sample's quality is its round-trip time;
 *  2. samples are kept in a sliding window and the minimum-RTT sample is
 *     selected, with server time anchored at its midpoint monotonic reading;
 *  3. the error bound is RTT/2, and the estimate is flagged low quality when
 *     the minimum RTT exceeds 1 s.
 *
 * All times are monotonic clock milliseconds. Server time is derived as
 * `serverMillis = offset + monotonicNow`.
 */
class LiveServerClock(
    /** Buffer window (samples older than this vs the newest are dropped). */
    private val windowMillis: Long = 10 * 60 * 1000L,
) {
    data class Sample(
        val sentMonotonic: Long,
        val receivedMonotonic: Long,
        val serverMillis: Long,
    ) {
        val roundTripMillis: Long get() = receivedMonotonic - sentMonotonic
        /**
         * Integer halving: sent 1000 and received 1201 give RTT 201, mid 1100 and error bound 100.
         */
        val midMonotonic: Long get() = (sentMonotonic + receivedMonotonic) / 2
    }

    private val samples = ArrayDeque<Sample>()

    /** The currently-selected minimum-RTT sample, or null before the first. */
    var best: Sample? = null
        private set

    /** Add a sample (monotonic send/receive + server millis). The newest sample
        re-runs selection over the whole window.
        Returns true when the selected sample changed. */
    @Synchronized
    fun add(sentMonotonic: Long, receivedMonotonic: Long, serverMillis: Long): Boolean {
        // A rejected pair is not stored and leaves best unchanged.
        if (receivedMonotonic < sentMonotonic) return false // nonsense clock pair
        samples.addLast(Sample(sentMonotonic, receivedMonotonic, serverMillis))
        // Drop samples that have aged out of the window vs the newest.
        while (samples.isNotEmpty() &&
            receivedMonotonic - samples.first().receivedMonotonic > windowMillis
        ) samples.removeFirst()
        // Eviction can drop the old best, so selection may move to a higher-RTT sample that is
        // still in the window.
        val min = samples.minByOrNull { it.roundTripMillis }
        // Data-class equality: a newly added sample with the same values as the current best
        // reports no change.
        val changed = min != best
        best = min
        return changed
    }

    /** RTT/2 — the worst-case error of the current estimate, or null with no
        samples. */
    val errorBoundMillis: Long? get() = best?.let { it.roundTripMillis / 2 }

    /** True when the minimum RTT exceeds [LOW_QUALITY_ROUND_TRIP_MILLIS] or
        there is no sample yet. */
    val isLowQuality: Boolean get() = (best?.roundTripMillis ?: Long.MAX_VALUE) > LOW_QUALITY_ROUND_TRIP_MILLIS

    /** The current server-clock estimate in millis, or null with no samples. */
    fun serverMillisAt(monotonic: Long): Long? {
        val b = best ?: return null
        // With best mid 1100 and server 50,000, monotonic 1500 gives an estimate of 50,400.
        return b.serverMillis + (monotonic - b.midMonotonic)
    }

    /** Inverse: the monotonic reading at which the estimate hits [serverMillis]. */
    fun monotonicAt(serverMillis: Long): Long? {
        val b = best ?: return null
        return b.midMonotonic + (serverMillis - b.serverMillis)
    }

    /** Calibrate from a phone-provided instant: clears the buffer and keeps a
        single sample centred on [watchMonotonicAtPhoneInstant], spanning
        ±[errorBoundMillis], so its RTT/2 equals the given error bound. */
    @Synchronized
    fun adoptFromPhone(watchMonotonicAtPhoneInstant: Long, serverMillis: Long, errorBoundMillis: Long) {
        samples.clear()
        // Spanning ±bound makes the RTT twice the bound and midMonotonic exactly the given
        // instant. A later add replaces it with any lower-RTT sample, and it ages out of the
        // window like any other.
        val sample = Sample(
            sentMonotonic = watchMonotonicAtPhoneInstant - errorBoundMillis,
            receivedMonotonic = watchMonotonicAtPhoneInstant + errorBoundMillis,
            serverMillis = serverMillis,
        )
        samples.addLast(sample)
        best = sample
    }

    companion object {
        /** Minimum round trip above which the estimate counts as low quality. */
        const val LOW_QUALITY_ROUND_TRIP_MILLIS = 1_000L

        const val INITIAL_SAMPLES = 5
    }
}
