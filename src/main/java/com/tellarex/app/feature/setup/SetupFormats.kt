package com.tellarex.app.feature.setup

import com.tellarex.engine.DynamicTournamentFormat
import com.tellarex.engine.FormatDescriptor
import com.tellarex.engine.FormatValidationError
import com.tellarex.engine.KOCPartnerMode
import com.tellarex.engine.Player
import com.tellarex.engine.TournamentConfig
import com.tellarex.engine.TournamentFormatID
import com.tellarex.engine.TournamentFormatRegistry
import com.tellarex.engine.ValidationResult

/**
 * The formats offered in setup: which formats are selectable, how they group into picker cards,
 * and the figures setup derives from the selected format.
 */
object SetupFormats {
    /** Selectable formats — every implemented format, in entry order. */
    val selectable: List<TournamentFormatID> =
        TournamentFormatID.entries.filter { it.isImplemented }

    /**
     * Variant families that collapse to one card: players pick the family
     * first; the variant is a secondary choice. The LEAD is the first
     * implemented variant.
     */
    private val variantGroups: List<List<TournamentFormatID>> = listOf(
        listOf(TournamentFormatID.AMERICANO, TournamentFormatID.AMERICANO_MEZCLA, TournamentFormatID.ROUND_ROBIN_FIXED),
        listOf(TournamentFormatID.MEXICANO, TournamentFormatID.TEAM_MEXICANO),
    )

    /**
     * One selectable card: the lead the picker selects, plus the variants it
     * covers (order preserved). Non-grouped formats are families of one.
     */
    data class Family(
        val lead: TournamentFormatID,
        val variants: List<TournamentFormatID>,
    ) {
        // A family of one offers no secondary variant choice.
        val hasVariants: Boolean get() = variants.size > 1
    }

    /**
     * The card order: selectable formats minus variant siblings realized
     * elsewhere (reads [selectable], so unimplemented formats stay excluded). A
     * family needs at least one implemented variant to surface.
     */
    val families: List<Family> = run {
        // Collapsing relies on this set: every member of a variant group maps to the same lead, so
        // only the first member met in selectable order adds a card and later siblings return
        // null. The card therefore sits where its earliest selectable member falls in entry order,
        // while the lead is the first implemented member in group order.
        val seen = mutableSetOf<TournamentFormatID>()
        selectable.mapNotNull { id ->
            val group = variantGroups.firstOrNull { id in it } ?: listOf(id)
            val implemented = group.filter { it.isImplemented }
            // The group holds id itself, which is implemented, so this list is never empty here.
            val lead = implemented.firstOrNull() ?: return@mapNotNull null
            if (seen.add(lead)) Family(lead, implemented) else null
        }
    }

    fun descriptor(id: TournamentFormatID): FormatDescriptor = TournamentFormatRegistry.descriptor(id)

    /**
     * Review-step figures: [people], [courts], [rounds] (null for session-duration formats), and [minutes].
     */
    class ReviewFigures(val people: Int, val courts: Int, val rounds: Int?, val minutes: Int)

    fun reviewFigures(
        descriptor: FormatDescriptor,
        playerCount: Int,
        firstRoundMatches: Int?,
        totalRounds: Int,
        minutes: Int,
        chosenCourts: Int? = null,
    ): ReviewFigures {
        // Session-duration formats take their count from the KOC layout and ignore
        // firstRoundMatches. Other formats prefer the generated first round's match count and fall
        // back to the format's effective courts, floored at 1.
        val courts = if (descriptor.supportsSessionDuration) {
            kocLayout(descriptor.id, playerCount, chosenCourts).courts
        } else {
            (firstRoundMatches ?: courts(descriptor.id, playerCount, chosenCourts)).coerceAtLeast(1)
        }
        // Rounds is null for session-duration formats even though totalRounds is passed in.
        return ReviewFigures(
            people = playerCount,
            courts = courts,
            rounds = if (descriptor.supportsSessionDuration) null else totalRounds,
            minutes = minutes,
        )
    }

    /**
     * Only round-based formats with at least two rounds have later rounds to fold.
     */
    fun foldsLaterRounds(descriptor: FormatDescriptor, roundCount: Int): Boolean =
        !descriptor.supportsSessionDuration && roundCount > 1

    /**
     * Whether [id] is King of the Court in fixed-pair mode with an odd player count.
     */
    fun oddFixedPairs(id: TournamentFormatID, mode: KOCPartnerMode?, playerCount: Int): Boolean =
        id == TournamentFormatID.KING_OF_THE_COURT && mode == KOCPartnerMode.FIXED && playerCount % 2 != 0

    /**
     * Whether [id]'s seeding is a function of match results, i.e. its format is a
     * `DynamicTournamentFormat`.
     */
    fun dependsOnResults(id: TournamentFormatID): Boolean = TournamentFormatRegistry.format(id) is DynamicTournamentFormat

    /** Builds a throwaway config for [id] and returns its `validate` errors, or none when valid. */
    fun validate(id: TournamentFormatID, players: List<Player>, timePerRoundSeconds: Int): List<FormatValidationError> =
        when (val result = TournamentFormatRegistry.format(id).validate(
            players,
            TournamentConfig(
                playerNames = players.map { it.name },
                timePerRoundSeconds = timePerRoundSeconds,
                format = id,
            ),
        )) {
            is ValidationResult.Invalid -> result.errors
            else -> emptyList()
        }

    /**
     * The playable court range for [playerCount], provided by the selected format.
     */
    fun courtRange(id: TournamentFormatID, playerCount: Int): IntRange =
        TournamentFormatRegistry.format(id).courtRange(playerCount)

    /** Whether [playerCount] yields a real court choice (more than one allowed count). */
    fun choosesCourts(id: TournamentFormatID, playerCount: Int): Boolean {
        val range = courtRange(id, playerCount)
        // A single-value range such as 2..2 is no choice, and an empty range also gives false.
        return range.first < range.last
    }

    fun courts(id: TournamentFormatID, playerCount: Int, chosen: Int?): Int =
        TournamentFormatRegistry.format(id).effectiveCourts(playerCount, chosen)

    /** The KOC court/queue breakdown at [playerCount]: four players per court, the rest queue. */
    class KocLayout(val courts: Int, val queue: Int)

    fun kocLayout(id: TournamentFormatID, playerCount: Int, chosen: Int?): KocLayout {
        val c = courts(id, playerCount, chosen)
        // With 10 players on 2 courts, 2 queue. With 7 players on 2 courts, 7 - 8 is negative, so
        // the queue is clamped to 0.
        return KocLayout(courts = c, queue = maxOf(0, playerCount - c * 4))
    }

    /**
     * The players chip: MONRAD and BEAT_THE_BOX show no numeric floor; every other format
     * states its minimum player count.
     */
    sealed interface PlayersChip {
        data class AtLeast(val minimum: Int) : PlayersChip
        data object Monrad : PlayersChip
        data object BeatTheBox : PlayersChip
    }

    /**
     * These two are matched before the descriptor lookup, so their minimumPlayers is never shown.
     */
    fun playersChip(id: TournamentFormatID): PlayersChip = when (id) {
        TournamentFormatID.MONRAD -> PlayersChip.Monrad
        TournamentFormatID.BEAT_THE_BOX -> PlayersChip.BeatTheBox
        else -> PlayersChip.AtLeast(descriptor(id).minimumPlayers)
    }

}
