package com.tellarex.engine

/**
 * Beat the Box — dos fases.
 *
 * **Fase 1 — Cajas (3 tandas).** Los jugadores se agrupan de cuatro en
 * cuatro en orden de inscripción y cada caja juega los 3 partidos
 * clásicos: AB vs CD, AC vs BD, AD vs BC.
 *
 * **Fase 2 — Redistribución (3 tandas).** Tras la fase 1 se clasifica a
 * todos los jugadores y se forman grupos de 4 consecutivos según esa
 * clasificación; cada grupo juega los mismos 3 partidos clásicos.
 *
 * Puntuación individual.
 */
class BeatTheBoxFormat(
    private val collator: NameCollator = NameCollator.default
) : PhasedTournamentFormat {

    private val phase1Count = 3
    private val phase2Count = 3

    override val descriptor = FormatDescriptor(
        id                   = TournamentFormatID.BEAT_THE_BOX,
        name          = "Beat the Box",
        shortName            = "BTB",
        shortDescription             = "Cajas · Redistribución · Dos fases",
        requiresGender          = false,
        requiresClubs         = false,
        minimumPlayers       = 8,
        maximumPlayers       = 16,
        playerCountMultiple     = 4,
        supportsRounds   = false,
        supportsTimePerRound  = true,
        supportsSessionDuration             = false
    )

    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        val errors = mutableListOf<FormatValidationError>()
        if (players.size < descriptor.minimumPlayers) {
            errors.add(FormatValidationError.InsufficientPlayers(
                descriptor.minimumPlayers, players.size))
        }
        if (players.size % 4 != 0) {
            errors.add(FormatValidationError.PlayerCountNotMultiple(4))
        }
        // 16 players make four boxes, matching the four tier names.
        if (players.size > 16) {
            errors.add(FormatValidationError.Custom(
                "Beat the Box soporta máximo 16 jugadores (4 cajas)"))
        }
        return if (errors.isEmpty()) ValidationResult.Valid else ValidationResult.Invalid(errors)
    }

    // ── Engine interface ──────────────────────────────────────────────────────

    override fun generateNextRound(context: TournamentContext): Round {
        val completed = context.completedRounds.size
        // Boxes follow registration order and are rebuilt on every call, so that order must not
        // change between rounds.
        val boxes = makeBoxes(context.players)

        return if (completed < phase1Count) {
            phase1Round(number = completed + 1, boxes = boxes,
                durationSeconds = context.config.timePerRoundSeconds)
        } else {
            // Phase-2 rotation restarts at 1, e.g. round 4 plays rotation 1 and round 6 plays
            // rotation 3.
            val phase2Number = completed - phase1Count + 1
            // Groups are always rebuilt from the first three rounds only, so phase-2 results never
            // reshuffle them.
            val groups = phaseTwoGroups(context.players, context.completedRounds.take(phase1Count))
            phase2Round(number = completed + 1, phase2Number = phase2Number,
                groups = groups, durationSeconds = context.config.timePerRoundSeconds)
        }
    }

    override fun calculateStandings(rounds: List<Round>, players: List<Player>): List<Standing> {
        val overall = rawStandings(rounds, players).toMutableList()
        // Si la fase 1 está puntuada por completo, etiquetar a cada jugador con su grupo de fase 2.
        val phase1 = rounds.take(phase1Count).filter { it.isScored }
        if (phase1.size == phase1Count) {
            val groups = phaseTwoGroups(players, phase1)
            val tierNames = tierNames(groups.size)
            groups.forEachIndexed { index, group ->
                if (index >= tierNames.size) return@forEachIndexed
                group.forEach { player ->
                    val i = overall.indexOfFirst { it.player.id == player.id }
                    if (i >= 0) {
                        // Replaces any existing tiers with a single entry whose 0 only carries the
                        // name.
                        overall[i] = overall[i].copy(bonusBreakdown = mapOf(tierNames[index] to 0))
                    }
                }
            }
        }
        return overall
    }

    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> =
        topOverallWinner(standings)

    override fun isComplete(context: TournamentContext): Boolean =
        context.completedRounds.size >= phase1Count + phase2Count

    /**
     * Uses == so the transition fires once, right after the third round.
     */
    override fun shouldTransitionPhase(context: TournamentContext): Boolean =
        context.completedRounds.size == phase1Count

    /** Al terminar la fase 1: clasifica, agrupa de cuatro en cuatro y programa la fase 2. */
    override fun transitionPhase(context: TournamentContext): PhaseTransitionResult {
        val groups = phaseTwoGroups(context.players, context.completedRounds.take(phase1Count))
        val tiers = tierNames(groups.size)
        // Each group's phase-1 standings, ranked within that group only.
        val advances = groups.map { rawStandings(context.completedRounds.take(phase1Count), it) }

        val secondPhaseRounds = (1..phase2Count).map { n ->
            phase2Round(number = phase1Count + n, phase2Number = n, groups = groups,
                durationSeconds = context.config.timePerRoundSeconds)
        }

        return PhaseTransitionResult(
            newRounds = secondPhaseRounds,
            grouping  = PhaseHandoff(playerGroups = groups, groupLabels = tiers, standingsPerGroup = advances)
        )
    }

    // ── Formation ────────────────────────────────────────────────────────────

    private fun makeBoxes(players: List<Player>): List<List<Player>> =
        players.chunked(4)

    // ── Match generation ─────────────────────────────────────────────────────

    /** The three partner rotations of a group of four; any number other than 1 or 2 gives the third. */
    private fun doublesMatch(group: List<Player>, number: Int): Match {
        // Needs exactly four players. chunked(4) leaves a shorter last chunk unless the count is a
        // multiple of 4, which validate checks.
        val a = group[0]; val b = group[1]; val c = group[2]; val d = group[3]
        return when (number) {
            1    -> Match(pair1 = listOf(a, b), pair2 = listOf(c, d))
            2    -> Match(pair1 = listOf(a, c), pair2 = listOf(b, d))
            else -> Match(pair1 = listOf(a, d), pair2 = listOf(b, c))
        }
    }

    private fun phase1Round(number: Int, boxes: List<List<Player>>, durationSeconds: Int): Round =
        Round(
            number     = number,
            matches         = boxes.map { doublesMatch(it, number) },
            durationSeconds = durationSeconds
        )

    private fun phase2Round(number: Int, phase2Number: Int,
                            groups: List<List<Player>>, durationSeconds: Int): Round =
        Round(
            number     = number,
            matches         = groups.map { doublesMatch(it, phase2Number) },
            durationSeconds = durationSeconds
        )

    // ── Standings helpers ────────────────────────────────────────────────────

    private fun rawStandings(rounds: List<Round>, players: List<Player>): List<Standing> =
        StandingsAccumulator.accumulate(rounds, players).sortedByDefaultOrder(collator)

    /** Phase-2 groups: consecutive fours along the FULL ranking. */
    private fun phaseTwoGroups(players: List<Player>,
                               phase1Rounds: List<Round>): List<List<Player>> {
        val ranked = rawStandings(phase1Rounds, players)
        // E.g. with 8 players, ranks 1–4 form the first group and 5–8 the second.
        return ranked.chunked(4).map { chunk -> chunk.map { it.player } }
    }

    private fun tierNames(groupCount: Int): List<String> =
        listOf("Gold", "Silver", "Bronze", "Iron").take(groupCount)
}
