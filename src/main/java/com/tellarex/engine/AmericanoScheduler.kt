/*
 * Builds a round-by-round doubles schedule for players numbered 0 until playerCount, each round
 * being a list of courts where one pair faces another. schedule picks a strategy from the player
 * count and the optional court limit: a circle-method rotation when playerCount % 4 is 0 or 1, a
 * fixed two-player rest rotation when it is 2, and a rest-then-match search when it is 3 or when
 * fewer courts are given than the players could fill. Every strategy ends in assignCourts, which
 * shares one opponents matrix across all rounds of a call so repeat opponents are steered away.
 * The limited-court and two-rest paths also keep a partners matrix, updated after each round,
 * which the backtracking matcher reads to avoid repeat partners.
 */
package com.tellarex.engine

import kotlin.Pair

/**
 * Creates a doubles schedule for Americano play.
 *
 * Partners rotate as much as possible and, when not every player fits on a court,
 * the resting turns are spread evenly across the players.
 */
object AmericanoScheduler {
    /**
     * pair1 plays against pair2, and the numbers are player indexes from 0 until playerCount.
     */
    data class Court(val pair1: Pair<Int, Int>, val pair2: Pair<Int, Int>)

    /**
     * Returns one list of courts per round, or an empty list for fewer than four players or no
     * rounds. A courts value is used only when it is at least 1 and below playerCount / 4; for
     * example, 10 players with courts = 1 take the limited path with six players resting each
     * round.
     */
    fun schedule(playerCount: Int, rounds: Int, courts: Int? = null): List<List<Court>> {
        if (playerCount < 4 || rounds < 1) return emptyList()
        if (courts != null && courts >= 1 && courts < (playerCount / 4)) return scheduleWithLimitedCourts(playerCount, rounds, courts)
        val restPerRound = playerCount % 4
        /**
         * Three players left over, e.g. 7 players, fill playerCount / 4 courts and rest three
         * players each round.
         */
        if (restPerRound == 3) return scheduleWithLimitedCourts(playerCount, rounds, playerCount / 4)
        if (restPerRound == 2) return scheduleWithTwoRests(playerCount, rounds)

        /**
         * An odd count gets an extra slot that becomes the ghost, so the circle method always
         * works on an even number of slots; 9 players use 10 slots and the ghost's partner rests.
         */
        val slotCount = if (playerCount % 2 == 0) playerCount else playerCount + 1
        val rotatingSlots = slotCount - 1

        /**
         * Rounds beyond slotCount - 1 reuse the rotation from the start, so with 4 players round 3
         * repeats round 0.
         */
        val pairsByRound = (0 until rounds).map { round ->
            circlePairs(slotCount, round % rotatingSlots, playerCount)
        }
        val dropIndexesByRound = chooseDroppedPairs(pairsByRound, playerCount)
        /**
         * Shared by every round so assignCourts sees who has already met whom.
         */
        val opponents = Array(playerCount) { IntArray(playerCount) }

        return pairsByRound.mapIndexed { round, pairs ->
            val activePairs = pairs.toMutableList()
            dropIndexesByRound[round]?.let { activePairs.removeAt(it) }
            assignCourts(activePairs, opponents)
        }
    }

    // For rounds with an odd number of pairs, picks which pair sits out so that byes stay balanced.
    private fun chooseDroppedPairs(pairsByRound: List<List<Pair<Int, Int>>>, playerCount: Int): List<Int?> {
        // Counts, per player, the rounds in which the circle method left them without a pair;
        // dropped pairs add to these totals.
        val bye = IntArray(playerCount)
        pairsByRound.forEach { pairs ->
            val playing = HashSet<Int>()
            pairs.forEach {
                playing.add(it.first)
                playing.add(it.second)
            }
            for (player in 0 until playerCount) if (player !in playing) bye[player]++
        }

        // A round needs a drop only when its pair count is odd and above one, since courts take
        // pairs two at a time.
        val oddRounds = pairsByRound.map { it.size % 2 != 0 && it.size > 1 }
        var best = emptyList<Int?>()
        var bestCost = Int.MAX_VALUE
        // Runs the solver once from every start round and keeps the lowest cost; the strict
        // comparison keeps the earliest start on ties.
        for (start in pairsByRound.indices) {
            val (assignment, cost) = chooseDroppedPairsSolve(oddRounds, bye, pairsByRound, start)
            if (cost < bestCost) {
                best = assignment
                bestCost = cost
            }
        }
        return best
    }

    private fun chooseDroppedPairsSolve(oddRounds: List<Boolean>, bye: IntArray, pairsByRound: List<List<Pair<Int, Int>>>, start: Int): Pair<List<Int?>, Int> {
        val dropIndexesByRound = oddRounds.map<Boolean, Int?> { if (it) 0 else null }.toMutableList()
        // A copy, so each start round builds its own projected bye totals.
        val projected = bye.copyOf()

        // Greedy first pass, starting at the given round.
        for (offset in oddRounds.indices) {
            val round = (offset + start) % oddRounds.size
            if (!oddRounds[round]) continue
            val options = pairsByRound[round]
            var bestIndex = 0
            // Greedy choice drops the pair whose players have the fewest projected byes, ties
            // going to the lower index; byes 1 and 0 beat 1 and 1.
            var bestCost = projected[options[0].first] + projected[options[0].second]
            options.indices.drop(1).forEach { index ->
                val cost = projected[options[index].first] + projected[options[index].second]
                if (cost < bestCost) {
                    bestCost = cost
                    bestIndex = index
                }
            }
            // Updating projected at once lets later rounds see this bye.
            dropIndexesByRound[round] = bestIndex
            projected[options[bestIndex].first]++
            projected[options[bestIndex].second]++
        }

        // Local improvement: swap dropped pairs while the total cost goes down, for a bounded number of passes.
        var improved = true
        var guard = 0
        // At most 12 passes, stopping early after a pass with no change.
        while (improved && guard < 12) {
            improved = false
            guard++
            for (round in pairsByRound.indices) {
                val options = pairsByRound[round]
                val current = dropIndexesByRound[round] ?: continue
                var bestIndex = current
                var bestCost = chooseDroppedPairsCost(projected)
                options.indices.forEach { candidate ->
                    if (candidate == current) return@forEach
                    // Moves the bye from the current pair to the candidate on a copy, so projected
                    // changes only when a cheaper candidate is found.
                    val trial = projected.copyOf()
                    trial[options[current].first]--
                    trial[options[current].second]--
                    trial[options[candidate].first]++
                    trial[options[candidate].second]++
                    val cost = chooseDroppedPairsCost(trial)
                    if (cost < bestCost) {
                        bestCost = cost
                        bestIndex = candidate
                    }
                }
                if (bestIndex != current) {
                    projected[options[current].first]--
                    projected[options[current].second]--
                    projected[options[bestIndex].first]++
                    projected[options[bestIndex].second]++
                    dropIndexesByRound[round] = bestIndex
                    improved = true
                }
            }
        }
        return dropIndexesByRound to chooseDroppedPairsCost(projected)
    }

    /**
     * Each round rests playerCount - courts * 4 players and pairs the rest; rests and partners
     * carry across rounds so rest turns and partners spread out.
     */
    private fun scheduleWithLimitedCourts(playerCount: Int, rounds: Int, courts: Int): List<List<Court>> {
        val sittersPerRound = playerCount - courts * 4
        val rests = IntArray(playerCount)
        val partners = Array(playerCount) { IntArray(playerCount) }
        val opponents = Array(playerCount) { IntArray(playerCount) }
        val result = mutableListOf<List<Court>>()
        for (round in 0 until rounds) {
            var resting = chooseResting(playerCount, sittersPerRound, partners, rests, round, 0)
            var pairs: List<Pair<Int, Int>>? = null
            // Tries up to playerCount resting sets, each from a shifted tie-break order, until one
            // allows a pairing with no repeated partner. If none does, resting stays the attempt-0
            // set and pairMinimizingRepeats pairs it.
            for (attempt in 0 until playerCount) {
                val candidateResting = if (attempt == 0) resting else chooseResting(playerCount, sittersPerRound, partners, rests, round, attempt)
                // A fresh budget of 20,000 search calls per attempt bounds the backtracking.
                val attemptsLeft = intArrayOf(20_000)
                pairs = matchActivePlayers((0 until playerCount).filter { it !in candidateResting }, partners, attemptsLeft)
                if (pairs != null) {
                    resting = candidateResting
                    break
                }
            }
            // History is updated only after the round is settled, so all attempts see the same
            // counts.
            resting.forEach { rests[it]++ }
            val active = (0 until playerCount).filter { it !in resting }
            val finalPairs = pairs ?: pairMinimizingRepeats(active, partners)
            finalPairs.forEach { pair ->
                partners[pair.first][pair.second]++
                partners[pair.second][pair.first]++
            }
            result += assignCourts(finalPairs, opponents)
        }
        return result
    }

    /**
     * Only players with the fewest rests so far are eligible; among them, the one with the fewest
     * never-met partners rests first, then rotation order breaks ties. Resting hard-to-match
     * players leaves active players with more unused partners.
     */
    private fun chooseResting(playerCount: Int, sittersPerRound: Int, partners: Array<IntArray>, rests: IntArray, round: Int, attempt: Int): Set<Int> {
        val candidates = (0 until playerCount).toMutableSet()
        val result = mutableSetOf<Int>()
        // Example: 7 players, 3 sitters, round 2 and attempt 0 give rotation 6, so player 6 wins
        // ties first, then 0, then 1.
        val rotation = (round * sittersPerRound + attempt) % playerCount
        val freshPartnersLeft = IntArray(playerCount)
        for (player in 0 until playerCount) {
            var count = 0
            for (other in 0 until playerCount) {
                if (other != player && partners[player][other] == 0) count++
            }
            freshPartnersLeft[player] = count
        }
        while (result.size < sittersPerRound) {
            val minRest = candidates.minOf { rests[it] }
            val choice = candidates.filter { rests[it] == minRest }.minWith(compareBy({ freshPartnersLeft[it] }, { chooseRestingTurn(rotation, playerCount, it) }))
            result += choice
            candidates -= choice
            // A resting player partners no one this round, so each remaining candidate who never
            // partnered the choice loses one fresh option.
            for (other in candidates) {
                if (partners[other][choice] == 0) freshPartnersLeft[other]--
            }
        }
        return result
    }

    private fun chooseRestingTurn(rotation: Int, playerCount: Int, player: Int): Int = (player - rotation + playerCount) % playerCount

    /**
     * Rests two consecutive players each round; for these counts playerCount - 2 divides by 4, so
     * every active pair gets a court.
     */
    private fun scheduleWithTwoRests(playerCount: Int, rounds: Int): List<List<Court>> {
        val cycle = playerCount - 1
        var partners = Array(playerCount) { IntArray(playerCount) }
        val opponents = Array(playerCount) { IntArray(playerCount) }
        val result = mutableListOf<List<Court>>()
        for (round in 0 until rounds) {
            val position = round % cycle
            // Partner history is cleared every playerCount - 1 rounds, so repeats are avoided only
            // within a cycle; with 6 players it resets at rounds 5, 10 and so on.
            if (position == 0 && round > 0) partners = Array(playerCount) { IntArray(playerCount) }
            // With 6 players the rests run {0,1}, {2,3}, {4,5} and then repeat, independent of
            // the partner cycle.
            val start = (round * 2) % playerCount
            val resting = setOf(start, (start + 1) % playerCount)
            val active = (0 until playerCount).filter { it !in resting }
            val activePairs = matchActivePlayers(active, partners, intArrayOf(100_000)) ?: pairMinimizingRepeats(active, partners)
            activePairs.forEach { pair ->
                partners[pair.first][pair.second]++
                partners[pair.second][pair.first]++
            }
            result += assignCourts(activePairs, opponents)
        }
        return result
    }

    // Backtracking search for a pairing without repeated partners; gives up (null) when the attempt budget runs out.
    private fun matchActivePlayers(active: List<Int>, partners: Array<IntArray>, remainingAttempts: IntArray): List<Pair<Int, Int>>? {
        // An empty list is a complete pairing and costs no budget.
        if (active.isEmpty()) return emptyList()
        // Tests the value before decrementing, so a budget of 20,000 allows 20,000 calls.
        if (remainingAttempts[0]-- <= 0) return null
        val player = active.minWith(compareBy({ matchActivePlayersOptions(active, partners, it) }, { it }))
        val candidates = active.filter { it != player && partners[player][it] == 0 }.sorted()
        for (candidate in candidates) {
            val rest = active.filter { it != player && it != candidate }
            val tail = matchActivePlayers(rest, partners, remainingAttempts)
            if (tail != null) return listOf(player to candidate) + tail
        }
        return null
    }

    private fun matchActivePlayersOptions(active: List<Int>, partners: Array<IntArray>, player: Int): Int = active.count { it != player && partners[player][it] == 0 }

    /**
     * Pairs the first player with whoever they have partnered least, ties going to the lower
     * number, then recurses on the rest.
     */
    private fun pairMinimizingRepeats(active: List<Int>, partners: Array<IntArray>): List<Pair<Int, Int>> {
        val player = active.firstOrNull() ?: return emptyList()
        val partner = active.drop(1).minWith(compareBy({ partners[player][it] }, { it }))
        val rest = active.filter { it != player && it != partner }
        return listOf(player to partner) + pairMinimizingRepeats(rest, partners)
    }

    /**
     * Marks the extra slot for odd counts; -1 is never a player index.
     */
    private const val GHOST = -1

    // Circle method: slot 0 stays fixed, the others rotate; pairs with the ghost slot are skipped.
    private fun circlePairs(slotCount: Int, offset: Int, playerCount: Int): List<Pair<Int, Int>> {
        val slots = IntArray(slotCount) { it }
        if (playerCount % 2 != 0) slots[slotCount - 1] = GHOST
        // Holds slotCount - 1, the number of slots that rotate while slot 0 stays at position 0.
        val fixed = slotCount - 1
        val rotating = MutableList(slotCount) { slots[0] }
        for (index in 0 until fixed) rotating[index + 1] = slots[((index + offset) % fixed) + 1]

        val pairs = mutableListOf<Pair<Int, Int>>()
        // Pairs position i with its mirror fixed - i, folding the circle in half.
        for (offsetPair in 0 until slotCount / 2) {
            val a = rotating[offsetPair]
            val b = rotating[fixed - offsetPair]
            if (a != GHOST && b != GHOST) pairs += a to b
        }
        return pairs
    }

    /**
     * Takes pairs in order and sets each against the remaining pair whose players it has faced
     * least, ties going to the earlier pair, then records all four cross meetings in opponents.
     * With an odd number of pairs the last one gets no court.
     */
    private fun assignCourts(pairs: List<Pair<Int, Int>>, opponents: Array<IntArray>): List<Court> {
        val remaining = pairs.toMutableList()
        val courts = mutableListOf<Court>()
        while (remaining.size >= 2) {
            val left = remaining.removeAt(0)
            var bestIndex = 0
            var bestCost = crossCount(left, remaining[0], opponents)
            for (index in remaining.indices.drop(1)) {
                val cost = crossCount(left, remaining[index], opponents)
                if (cost < bestCost) {
                    bestIndex = index
                    bestCost = cost
                }
            }
            val right = remaining.removeAt(bestIndex)
            listOf(left.first, left.second).forEach { leftPlayer ->
                listOf(right.first, right.second).forEach { rightPlayer ->
                    opponents[leftPlayer][rightPlayer]++
                    opponents[rightPlayer][leftPlayer]++
                }
            }
            courts += Court(left, right)
        }
        return courts
    }

    private fun crossCount(left: Pair<Int, Int>, right: Pair<Int, Int>, opponents: Array<IntArray>): Int = opponents[left.first][right.first] + opponents[left.first][right.second] + opponents[left.second][right.first] + opponents[left.second][right.second]

    /**
     * Squaring penalises uneven totals: byes 2 and 0 cost 4, while 1 and 1 cost 2.
     */
    private fun chooseDroppedPairsCost(byes: IntArray): Int = byes.sumOf { it * it }
}
