package com.tellarex.engine

import kotlin.Pair

/**
 * Round Robin with fixed pairs: every fixed pair is scheduled against every
 * other pair (works with any pair count).
 *
 * - Players are grouped into fixed pairs two at a time in roster order; with an
 *   odd number of pairs one pair sits out each round (`BYE`).
 * - Standings are ordered by **total points → wins → point differential**.
 *   Units still tied on all three are separated head-to-head: two units by the
 *   points scored against each other, more units by a mini-league of the matches
 *   played among them (differential, then points scored). A tie that cannot be
 *   broken falls back to name order.
 * - Winner: the first-placed player together with the player who shares their
 *   record (normally the partner), otherwise the next player in the standings.
 */
class RoundRobinFixedFormat(
    private val collator: NameCollator = NameCollator.default
) : StaticTournamentFormat {

    override val descriptor = FormatDescriptor(
        TournamentFormatID.ROUND_ROBIN_FIXED,
        "Round Robin",
        "RRF",
        "Parejas fijas · Todos contra todos",
        false,
        false,
        4,
        64,
        2,
        true,
        true,
        false,
        true
    )

    override fun recommendedRounds(playerCount: Int): Int =
        maxUsefulRounds(playerCount)

    override fun maxUsefulRounds(playerCount: Int): Int {
        val pairs = playerCount / 2
        // Fewer than two pairs can form no match, yet 1 is still returned. Example: 5 pairs pad to
        // 6 slots, giving 5 rounds, and each pair sits out once.
        if (pairs < 2) return 1
        // Even pairs → rotate pairs−1; odd pairs → plays pairs (one team sits
        // per Round), so every pair can complete the circle.
        return if (pairs % 2 == 0) pairs - 1 else pairs
    }

    /**
     * Classic circle-method round: which fixed pairs (by index) meet in round `round`.
     * A pair drawn against `BYE` sits out.
     */
    private fun schedule(pairCount: Int, round: Int): List<Pair<Int, Int>> {
        val ids = (0 until pairCount).toMutableList()
        // Padding with BYE keeps n even, so every id has an opponent slot. Whoever draws BYE sits
        // out that round.
        if (pairCount % 2 != 0) ids.add(BYE)
        val n = ids.size
        if (n < 2) return emptyList()
        val rotating = n - 1
        val order = MutableList(n) { 0 }
        order[0] = ids[0]
        // Slot 0 stays fixed while the other n−1 slots rotate by `round`. With 4 pairs, round 0
        // gives order [0,1,2,3], so (0,3),(1,2); round 1 gives [0,2,3,1], so (0,1),(2,3); round 2
        // gives [0,3,1,2], so (0,2),(3,1). The fixtures repeat every n−1 rounds.
        for (i in 0 until rotating) order[i + 1] = ids[1 + (i + round) % rotating]
        val fixtures = mutableListOf<Pair<Int, Int>>()
        for (i in 0 until n / 2) {
            val a = order[i]
            val b = order[n - 1 - i]
            fixtures.add(a to b)
        }
        return fixtures
    }

    override fun validate(players: List<Player>, config: TournamentConfig): ValidationResult {
        val errors = mutableListOf<FormatValidationError>()
        if (players.size < descriptor.minimumPlayers) {
            errors.add(FormatValidationError.InsufficientPlayers(descriptor.minimumPlayers, players.size))
        }
        // Fixed pairs need an even roster.
        if (players.size % 2 != 0) errors.add(FormatValidationError.PlayerCountNotMultiple(2))
        // Both errors can be reported together.
        return if (errors.isEmpty()) ValidationResult.Valid else ValidationResult.Invalid(errors)
    }

    @Throws(TournamentGenerationError.InvalidPlayerCount::class)
    override fun generateAllRounds(context: TournamentContext): List<Round> {
        val pairs = fixedPairsFromList(context.players)
        if (pairs.size < 2) throw TournamentGenerationError.InvalidPlayerCount()
        val pairCount = pairs.size
        // The cap stops the rotation from wrapping round and repeating fixtures. With fewer rounds
        // than the cap, some pairs never meet.
        val rounds = minOf(context.totalRounds, maxUsefulRounds(context.players.size))
        return (0 until rounds).map { r ->
            val matches = schedule(pairCount, r)
                .filter { (i, j) -> i != BYE && j != BYE }
                .map { (i, j) -> Match(pair1 = pairs[i], pair2 = pairs[j]) }
            Round(number = r + 1, matches = matches, durationSeconds = context.config.timePerRoundSeconds)
        }
    }

    override fun calculateStandings(rounds: List<Round>, players: List<Player>): List<Standing> {
        val unranked = StandingsAccumulator.accumulate(rounds, players)
        return ranked(unranked, players, rounds)
    }

    // MARK: - Ranking

    private data class Mini(val diff: Int, val pointsFor: Int)

    /** A ranking unit: a fixed pair whose members share a record, or a single player. */
    private class Unit(val members: List<Standing>) {
        val ids: Set<String> = members.map { it.player.id }.toSet()
        val lead: Standing get() = members[0]
    }

    private data class Direct(val forA: Int, val forB: Int)

    private val nameOrder = Comparator<Standing> { lhs, rhs ->
        collator.compare(lhs.player.name, rhs.player.name)
    }

    /**
     * Orders the standings by total points → wins → point differential, then
     * head-to-head inside groups still tied. Partners with identical records
     * stay next to each other.
     */
    internal fun ranked(
        basic: List<Standing>,
        players: List<Player>,
        rounds: List<Round>
    ): List<Standing> {
        val byPlayer = LinkedHashMap<String, Standing>()
        // putIfAbsent keeps the first standing seen for a duplicate id.
        for (standing in basic) byPlayer.putIfAbsent(standing.player.id, standing)

        // 1) Partners with identical records form one unit; otherwise each player ranks alone.
        val units = mutableListOf<Unit>()
        var i = 0
        // Players are read two at a time in roster order, matching the fixed pairs. A trailing odd
        // player ranks alone. A player missing from `basic` is left out of the result entirely.
        while (i < players.size) {
            val firstStanding = byPlayer[players[i].id]
            val secondStanding = if (i + 1 < players.size) byPlayer[players[i + 1].id] else null
            when {
                // Partners are sorted by name, so `lead` is the name-first partner. Only the
                // lead's keys place the whole unit.
                firstStanding != null && secondStanding != null && sameRecord(firstStanding, secondStanding) ->
                    units.add(Unit(listOf(firstStanding, secondStanding).sortedWith(nameOrder)))
                else -> {
                    if (firstStanding != null) units.add(Unit(listOf(firstStanding)))
                    if (secondStanding != null) units.add(Unit(listOf(secondStanding)))
                }
            }
            i += 2
        }

        // 2) Order by table result: total points → wins → point differential.
        //    Units still tied here are decided by head-to-head inside resolve().
        val results = rounds.flatMap { it.matches }.filter {
            it.scoresPair1 != null && it.scoresPair2 != null
        }
        // The arguments are swapped to give descending order. sortedWith is stable, so units with
        // equal keys keep their roster order until resolve() sorts them.
        val tableOrder = units.sortedWith { lhs, rhs ->
            compareTableKeys(tableKey(rhs.lead), tableKey(lhs.lead))
        }

        // 3) Within each still-tied table group: head-to-head or mini-league tiers,
        //    recursing into each tier that is still tied.
        val ordered = mutableListOf<Unit>()
        var group = 0
        while (group < tableOrder.size) {
            var end = group + 1
            // Equal keys are adjacent after sorting, so each tied group is one contiguous run.
            while (end < tableOrder.size &&
                tableKey(tableOrder[end].lead) == tableKey(tableOrder[group].lead)) {
                end += 1
            }
            val subgroup = tableOrder.subList(group, end).toList()
            ordered.addAll(resolve(subgroup, results))
            group = end
        }

        return ordered.flatMap { it.members }
    }

    /**
     * Orders a group tied on the table keys. Two units are split by the points
     * they scored against each other; larger groups by a mini-league over the
     * matches among them (differential, then points scored), recursing into
     * tiers that stay tied. Ties that cannot be broken fall back to name order.
     */
    private fun resolve(group: List<Unit>, results: List<Match>): List<Unit> {
        if (group.size < 2) return group
        if (group.size == 2) {
            val direct = headToHead(group[0], group[1], results)
            return when {
                direct.forA > direct.forB -> group
                direct.forB > direct.forA -> listOf(group[1], group[0])
                else -> fallback(group)
            }
        }
        val groupIds = group.map { it.ids }
        // Mini-league: only matches where both sides belong to the group count.
        val minis = group.map { unit ->
            var pointsFor = 0
            var pointsAgainst = 0
            for (match in results) {
                // Sides are compared as exact id sets. A unit counts a match only when one side
                // holds exactly its players.
                val p1 = match.pair1.map { it.id }.toSet()
                val p2 = match.pair2.map { it.id }.toSet()
                val s1 = match.scoresPair1 ?: continue
                val s2 = match.scoresPair2 ?: continue
                if (groupIds.contains(p1) && groupIds.contains(p2)) {
                    if (p1 == unit.ids) { pointsFor += s1; pointsAgainst += s2 }
                    if (p2 == unit.ids) { pointsFor += s2; pointsAgainst += s1 }
                }
            }
            Mini(pointsFor - pointsAgainst, pointsFor)
        }
        val order = group.indices.sortedWith { a, b ->
            if (minis[a].diff != minis[b].diff) minis[b].diff.compareTo(minis[a].diff)
            else minis[b].pointsFor.compareTo(minis[a].pointsFor)
        }
        val tiers = mutableListOf<MutableList<Unit>>()
        var previous: Mini? = null
        for (index in order) {
            // Consecutive units with an equal Mini, after sorting, share a tier.
            if (previous != null && previous == minis[index]) tiers.last().add(group[index])
            else tiers.add(mutableListOf(group[index]))
            previous = minis[index]
        }
        // A single tier means the mini-league split nothing, and recursing on the same group would
        // never end. Name order decides instead.
        if (tiers.size <= 1) return fallback(group)

        // When there are two or more tiers, each tier is strictly smaller than the group, so the
        // recursion ends. A tier of two goes to head-to-head. A larger tier recomputes its
        // mini-league over its own members only.
        return tiers.flatMap { tier -> resolve(tier, results) }
    }

    /** Points scored by each unit, counting only matches between the two. */
    private fun headToHead(a: Unit, b: Unit, results: List<Match>): Direct {
        var forA = 0
        var forB = 0
        // Every meeting between the two units is summed, whichever side each unit was listed on.
        for (match in results) {
            val s1 = match.scoresPair1 ?: continue
            val s2 = match.scoresPair2 ?: continue
            val p1 = match.pair1.map { it.id }.toSet()
            val p2 = match.pair2.map { it.id }.toSet()
            // a vs b, from either side.
            if (p1 == a.ids && p2 == b.ids) { forA += s1; forB += s2 }
            if (p1 == b.ids && p2 == a.ids) { forA += s2; forB += s1 }
        }
        return Direct(forA, forB)
    }

    /** Table keys: total points → wins → point differential. */
    private fun tableKey(s: Standing) =
        listOf(s.totalPoints, s.matchesWon, s.pointDiff)

    private fun compareTableKeys(lhs: List<Int>, rhs: List<Int>): Int {
        for (index in lhs.indices) {
            if (lhs[index] != rhs[index]) return lhs[index].compareTo(rhs[index])
        }
        return 0
    }

    /** Name order for a tie that head-to-head cannot break. */
    private fun fallback(group: List<Unit>): List<Unit> =
        group.sortedWith { lhs, rhs -> nameOrder.compare(lhs.lead, rhs.lead) }

    /** True when two standings have the same wins, losses, ties and points for and against. */
    private fun sameRecord(lhs: Standing, rhs: Standing): Boolean =
        lhs.matchesWon == rhs.matchesWon
            && lhs.matchesLost == rhs.matchesLost
            && lhs.matchesTied == rhs.matchesTied
            && lhs.pointsFor == rhs.pointsFor
            && lhs.pointsAgainst == rhs.pointsAgainst

    override fun determineWinners(standings: List<Standing>): List<TournamentWinner> {
        // Empty standings yield no winners.
        val first = standings.firstOrNull() ?: return emptyList()
        // Prefer the player sharing the leader's record (the partner), otherwise the next player.
        val second = standings.firstOrNull { it.player.id != first.player.id && sameRecord(it, first) }
            ?: standings.firstOrNull { it.player.id != first.player.id }
        // List the two winners in name order.
        val top = listOfNotNull(first, second).let { pair ->
            if (pair.size == 2 && collator.compare(pair[1].player.name, pair[0].player.name) < 0)
                listOf(pair[1], pair[0]) else pair
        }
        // `standing` belongs to the name-first of the two winners, which is not necessarily the
        // leader. With only one standing, `second` is null.
        return listOf(TournamentWinner(player = top[0].player, partner = top.getOrNull(1)?.player,
            category = TournamentWinner.Category.Overall, finalStanding = top[0]))
    }

    override fun isComplete(context: TournamentContext): Boolean =
        context.completedRounds.size >= minOf(context.totalRounds, maxUsefulRounds(context.players.size))

    private companion object {
        const val BYE = -1
    }
}
