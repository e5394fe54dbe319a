package com.tellarex.core.series

import com.tellarex.core.backend.RemoteSeriesFollow
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.RetaName
import java.time.Instant
import java.time.ZoneId

/**
 * One followed recurring series.
 *
 * `next` is the series' nearest upcoming convocatoria the user follows (null => the series has no future
 * event the user is in).
 */
data class FollowedSeriesRow(
    val seriesId: String,
    val title: String?,
    val next: FollowedConvocatoria?,
    /** Latest occurrence of the series (so an ended series - no next - can be labelled a past record). */
    val lastOccurrenceId: String? = null,
    val lastStartsAt: Instant? = null,
) {
    val nextOccurrenceId: String? get() = next?.occurrenceId
    val nextStartsAt: Instant? get() = next?.startsAt

    /**
     * The identity the series row shows: the exact next occurrence's name, or - for an ended series -
     * a "record" name built from the series title and its last start.
     */
    fun retaName(
        dialect: OnePadelDialect,
        zone: ZoneId,
    ): RetaName.Display? {
        // An upcoming occurrence always wins over the last-occurrence record name.
        next?.let {
            // Naming takes the occurrence's own time zone as well as the viewer's zone.
            val naming = ConvocatoriaZones.naming(it.occurrence.timeZone, null, zone)
            return ConvocatoriaNames.display(
                title = it.displayTitle,
                startsAt = it.startsAt,
                recurrence = it.recurrence,
                dialect = dialect,
                zone = naming,
            )
        }
        // Without a last start, only the bare title is shown. This is null when there is no title
        // either.
        if (lastStartsAt == null) return title?.let { RetaName.Display(it, null) }
        return RetaName.record(title, lastStartsAt.toEpochMilli(), dialect, zone)
    }

    companion object {
        /**
         * Joins the user's convocatoria follows (carrying series_id) with the server's series follows: a
         * series is shown when the user follows it even with no upcoming convocatoria left (next = null).
         */
        fun rows(
            follows: List<RemoteSeriesFollow>,
            followed: List<FollowedConvocatoria>,
            // Series descriptor per series id: covers ended series (no upcoming entry) and supplies the
            // last occurrence and a fallback title.
            info: Map<String, FollowedSeriesInfo>,
        ): List<FollowedSeriesRow> {
            // First known title per series id.
            val titleBySeries = LinkedHashMap<String, String?>()
            for (convocatoria in followed) {
                val seriesId = convocatoria.seriesId
                if (seriesId != null) {
                    // Map.putIfAbsent also replaces a null value, so the first non-null series
                    // title wins.
                    titleBySeries.putIfAbsent(seriesId, convocatoria.seriesTitle)
                }
            }
            // Only convocatoria follows actually in a series; pick the nearest upcoming one.
            val nextBySeries =
                followed
                    .filter { it.seriesId != null }
                    .groupBy { it.seriesId!! }
                    .mapValues { (_, occurrences) ->
                        occurrences.minByOrNull { it.startsAt ?: Instant.MAX }!!
                    }

            // Rows follow the server's series follows, so a followed convocatoria whose series
            // isn't followed gets no row. Follows whose id isn't a canonical UUID are dropped. The
            // sort is stable, so series with no next stay in follow order at the end.
            return follows.mapNotNull { follow ->
                val id = canonicalUuid(follow.seriesId) ?: return@mapNotNull null
                // A missing descriptor leaves the last-occurrence fields null.
                val serverInfo = info[id]
                // Title precedence: the followed convocatorias' series title, else the descriptor's title.
                FollowedSeriesRow(
                    seriesId = id,
                    title = titleBySeries[id] ?: serverInfo?.title,
                    next = nextBySeries[id],
                    lastOccurrenceId = serverInfo?.lastOccurrenceId,
                    lastStartsAt = serverInfo?.lastStartsAt,
                )
            }.sortedBy { it.nextStartsAt ?: Instant.MAX }
        }
    }
}
