package com.tellarex.core.series

import com.tellarex.core.backend.KeyValueStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Decides which name conflicts should be notified — once each.
 *
 * The (occurrence, name) pairs already notified are remembered in [preferences], so a
 * conflict that is seen again is not delivered again.
 */
class ConvocatoriaNameConflictNotifier(
    private val center: ConvocatoriaConflictNotificationCenter,
    private val preferences: KeyValueStore,
) {
    private val lock = Mutex()

    /**
     * Notify about every conflict not notified before, in the order given.
     *
     * The new conflicts are remembered under the lock, then delivered; returns the ones delivered.
     */
    suspend fun notify(notices: List<ConvocatoriaNameConflictNotice>): List<ConvocatoriaNameConflictNotice> {
        // Reading, filtering and recording share one lock, so two concurrent calls cannot both
        // treat the same conflict as fresh. Delivery runs after the lock is released, once the
        // conflict is recorded.
        val fresh = lock.withLock {
            val notified = preferences.getStringList(NOTIFIED_KEY)
            val fresh = Companion.fresh(notices, notified.toSet())
            if (fresh.isNotEmpty()) {
                // Oldest keys drop first: 299 stored plus 3 fresh keeps the last 300, so the two
                // oldest could be notified again.
                preferences.putStringList(
                    NOTIFIED_KEY,
                    (notified + fresh.map { it.dedupKey }).takeLast(MAX_REMEMBERED),
                )
            }
            fresh
        }
        fresh.forEach { center.deliver(it) }
        return fresh
    }

    /** Whether this exact conflict has already been notified. */
    fun hasNotified(notice: ConvocatoriaNameConflictNotice): Boolean =
        notice.dedupKey in preferences.getStringList(NOTIFIED_KEY)

    companion object {
        /** Newest conflicts kept; the oldest drop off rather than accumulating without end. */
        const val MAX_REMEMBERED = 300
        const val NOTIFIED_KEY = "onepadel.notifiedNameConflicts"

        /** The prefix every repeated-name notification identifier shares. */
        const val IDENTIFIER_PREFIX = "nombres-repetidos."

        fun isNameConflict(identifier: String): Boolean = identifier.startsWith(IDENTIFIER_PREFIX)

        /**
         * The conflicts not notified before, without duplicates among themselves. Pure: it
         * touches no store.
         */
        fun fresh(
            notices: List<ConvocatoriaNameConflictNotice>,
            alreadyNotified: Set<String>,
        ): List<ConvocatoriaNameConflictNotice> {
            val seen = alreadyNotified.toMutableSet()
            // add returns false for a key already seen, so the first of any duplicates in the list
            // wins.
            return notices.filter { seen.add(it.dedupKey) }
        }
    }
}
