/*
 * Keeps a per-account, cached directory that maps Padel Circle occurrences to their series, plus
 * the account's series schedule. refresh asks the client about occurrence ids it has not asked
 * about yet and, once per instance, for the schedule, turning server rows into entries through
 * entry(). Each changed result is published on the directory StateFlow and written as JSON to the
 * key-value store, and the next instance for the same account starts from that cache. The asked
 * set and askedSchedule flag live only in memory, so a new instance queries again.
 */
package com.tellarex.core.backend

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/** Converts a server row into a directory entry, or null when its ids or start time are invalid. */
fun RemoteOccurrenceSeries.entry(): Pair<String, OnePadelCircleSeriesInfo>? {
    // Any id or start time that fails to parse drops the whole row instead of producing a partial
    // entry.
    val occurrence = canonicalUuid(occurrenceId) ?: return null
    val canonicalSeriesId = canonicalUuid(seriesId) ?: return null
    val start: Instant = SocialDates.parse(startsAt) ?: return null

    return occurrence to OnePadelCircleSeriesInfo(
        seriesId = canonicalSeriesId,
        title = title,
        scheduleRule = scheduleRule,
        timeZone = timeZone,
        startsAt = start,
    )
}

/**
 * Recurring-series details for the signed-in account: which occurrences belong
 * to a series, plus the account's series schedule. Cached per account.
 */
class OnePadelCircleSeriesDirectory(
    private val accountId: String?,
    private val client: OnePadelCircleSeriesClient,
    private val prefs: KeyValueStore,
) {
    /**
     * loadCache runs during construction, so a missing or undecodable cache starts the flow from
     * an empty directory.
     */
    private val mutableDirectory = MutableStateFlow(loadCache() ?: OnePadelCircleDirectory())
    val directory: StateFlow<OnePadelCircleDirectory> = mutableDirectory.asStateFlow()

    /** Occurrences already asked about, hit or not — so a list never re-queries. */
    private val asked = mutableSetOf<String>()

    /** The schedule half is fetched once per account, not once per refresh. */
    private var askedSchedule = false

    /**
     * Enriches any of [occurrenceIds] not asked about yet, and (once) fetches
     * the schedule. Best-effort: failures log and leave existing entries standing.
     */
    suspend fun refresh(occurrenceIds: Collection<String>) {
        // Without an account nothing is fetched, cached or published.
        if (accountId == null) return
        var current = directory.value

        // Ids pass through uuidParam and are deduplicated before those already asked about are
        // removed, so a second call with the same list skips this block.
        val wanted = occurrenceIds.map { it.uuidParam() }.toSet() - asked
        if (wanted.isNotEmpty()) {
            try {
                val rows = client.fetchOccurrenceSeries(wanted.toList())
                // Marked only after the call returns, so ids from a failed call are retried on the
                // next refresh; ids that got no row stay absent and are not queried again.
                asked += wanted
                val byOccurrence = current.byOccurrence.toMutableMap()
                for (row in rows) {
                    // Rows are merged over existing entries, so an occurrence returned again gets
                    // its latest info.
                    row.entry()?.let { (occurrenceId, info) -> byOccurrence[occurrenceId] = info }
                }
                current = current.copy(byOccurrence = byOccurrence)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
                throw e
            } catch (e: Exception) {
                OnePadelLog.warning("Circle", "occurrence_series: ${e::class.simpleName}")
            }
        }

        if (!askedSchedule) {
            try {
                val rows = client.fetchMySeriesOccurrences()
                askedSchedule = true
                // The schedule is replaced as a whole, not merged.
                current = current.copy(schedule = rows.mapNotNull { it.entry()?.second })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                OnePadelLog.warning("Circle", "my_series_occurrences: ${e::class.simpleName}")
            }
        }

        // Data-class equality skips publishing and the store write when neither fetch changed
        // anything, for example when both were skipped or failed.
        if (current != directory.value) {
            mutableDirectory.value = current
            prefs.putString(cacheKey, backendJson.encodeToString(CachedDirectory.from(current)))
        }
    }

    private fun loadCache(): OnePadelCircleDirectory? {
        val raw = prefs.getString(cacheKey) ?: return null
        return runCatching { backendJson.decodeFromString<CachedDirectory>(raw).toDirectory() }.getOrNull()
    }

    /**
     * For account "a1" the key is "onepadel.circle.occurrenceSeries.v2.a1"; a null account gets
     * the suffix "none".
     */
    private val cacheKey: String get() = "$CACHE_KEY_PREFIX.v2.${accountId ?: "none"}"

    companion object {
        const val CACHE_KEY_PREFIX = "onepadel.circle.occurrenceSeries"
    }

    /**
     * Mirrors the directory with start times stored as epoch milliseconds, so cached instants lose
     * sub-millisecond precision.
     */
    @Serializable
    private class CachedDirectory(
        val byOccurrence: Map<String, CachedInfo>,
        val schedule: List<CachedInfo>,
    ) {
        fun toDirectory(): OnePadelCircleDirectory = OnePadelCircleDirectory(
            byOccurrence = byOccurrence.mapValues { it.value.toInfo() },
            schedule = schedule.map(CachedInfo::toInfo),
        )

        companion object {
            fun from(directory: OnePadelCircleDirectory) = CachedDirectory(
                byOccurrence = directory.byOccurrence.mapValues { CachedInfo.from(it.value) },
                schedule = directory.schedule.map(CachedInfo::from),
            )
        }
    }

    /**
     * scheduleRule defaults to null, so stored entries without it still decode.
     */
    @Serializable
    private class CachedInfo(
        val seriesId: String,
        val title: String,
        val scheduleRule: String? = null,
        val timeZone: String,
        val startsAtMillis: Long,
    ) {
        fun toInfo() = OnePadelCircleSeriesInfo(
            seriesId = seriesId,
            title = title,
            scheduleRule = scheduleRule,
            timeZone = timeZone,
            startsAt = Instant.ofEpochMilli(startsAtMillis),
        )

        companion object {
            fun from(info: OnePadelCircleSeriesInfo) = CachedInfo(
                seriesId = info.seriesId,
                title = info.title,
                scheduleRule = info.scheduleRule,
                timeZone = info.timeZone,
                startsAtMillis = info.startsAt.toEpochMilli(),
            )
        }
    }
}
