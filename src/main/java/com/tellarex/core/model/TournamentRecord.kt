package com.tellarex.core.model

import com.tellarex.engine.FormatDescriptor
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.Round
import com.tellarex.engine.Standing
import com.tellarex.engine.TournamentFormatID
import com.tellarex.engine.newIdentifier

import java.time.ZoneId

data class TournamentRecord(
    val id: String = newIdentifier(),
    val dateEpochMillis: Long,
    val updatedAtEpochMillis: Long = dateEpochMillis,
    val sourceRevision: Int = 1,
    /** Tournament name. Blank or a format default means a generated name is shown. */
    val title: String = "",
    val standings: List<Standing>,
    val rounds: List<Round>,
    val format: TournamentFormatID = TournamentFormatID.AMERICANO,
    val configuration: TournamentConfigurationSnapshot? = null,
    /** Knockout phase of this tournament, if any. */
    val playoff: PlayoffBracket? = null,
    val occurrenceID: String? = null,
    val isPrivate: Boolean = false,
    val championIDs: List<String>? = null,
    val usedWatch: Boolean = false,
) {
    /** Same record with its private/share scope updated. */
    fun settingPrivacy(isPrivate: Boolean): TournamentRecord = copy(isPrivate = isPrivate)

    /**
     * The name+alias shown for this saved record. An unnamed tournament gets a
     * generated fallback for the given dialect and zone.
     */
    fun retaName(
        dialect: OnePadelDialect,
        zone: ZoneId = ZoneId.systemDefault(),
    ): RetaName.Display = RetaName.record(
        title = title.takeUnless { TournamentTitle.isDefault(it) },
        dateEpochMillis = dateEpochMillis,
        dialect = dialect,
        zone = zone,
    )

    /** Display title from the record's explicit name or generated fallback. */
    fun displayTitle(dialect: OnePadelDialect): String = retaName(dialect).name

    /** Tournament alias from the record's explicit name or generated fallback. */
    fun displayAlias(dialect: OnePadelDialect): String? = retaName(dialect).alias

    /**
     * Rebuilt on each access.
     */
    val formatDescriptor: FormatDescriptor
        get() = formatDescriptor(format, configuration?.kocPartnerMode)

    /**
     * Competition placing slices, best first: the champions as one slice, then the
     * runners-up in pairs for fixed-pair formats or alone otherwise.
     */
    val placings: List<List<Standing>>
        get() {
            // Champion rows follow the order of championIDs. IDs with no matching standing are
            // dropped, and a repeated ID yields the same row twice.
            val championRows =
                (championIDs ?: emptyList()).mapNotNull { id -> standings.firstOrNull { it.player.id == id } }
            // Runners-up keep standings order, and no champion appears again among them.
            val runnerUps = standings.filter { player ->
                championRows.none { champion -> champion.player.id == player.player.id }
            }
            val runnerUpSlices = if (formatDescriptor.hasFixedPairs) {
                // Partners are assumed adjacent in standings. An odd count leaves a final slice of
                // one, e.g. 5 runners-up give slices of 2, 2 and 1.
                runnerUps.chunked(2)
            } else {
                runnerUps.map(::listOf)
            }
            return if (championRows.isEmpty()) runnerUpSlices else listOf(championRows) + runnerUpSlices
        }

    /**
     * Champion side: the first placing slice. King of the Court records without stored
     * champions have none unless the champion rule is the standings leader.
     */
    val champions: List<Standing>
        get() =
            if (championIDs == null &&
                format == TournamentFormatID.KING_OF_THE_COURT &&
                configuration?.kocChampionRule != KOCChampionRule.STANDINGS_LEADER
            ) {
                // Without stored IDs, a King of the Court champion is derived only under
                // STANDINGS_LEADER. A null configuration also ends here, since null never equals
                // that rule.
                emptyList()
            } else {
                // An empty but non-null championIDs leaves no champion slice, so the top runner-up
                // slice becomes the champion side.
                placings.firstOrNull().orEmpty()
            }
    /**
     * Null rather than blank when there is no champion. Names are joined as "A & B".
     */
    val winnerName: String? get() = champions.takeIf { it.isNotEmpty() }?.joinToString(" & ") { it.player.name }
    val playerCount: Int get() = standings.size
    val roundCount: Int get() = rounds.size
}
