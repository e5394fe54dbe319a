package com.tellarex.engine

object KOCLadder {

    data class Outcome(val winner: Pair, val loser: Pair)

    // Court layout for a single ladder round.
    data class Layout(val courts: List<KOCCourt>, val queue: List<Player>)

    // The opening layout: courts fill in order from the head of the roster,
    // the tail waits.
    fun opening(players: List<Player>, courts: Int): Layout {
        val roster = players.toMutableList()
        fun sliceTwo(): List<Player> {
            val a = roster.removeAt(0)
            val b = roster.removeAt(0)
            return listOf(a, b)
        }
        val result = mutableListOf<KOCCourt>()
        /**
         * A negative court count opens no courts.
         */
        val courtCount = maxOf(0, courts)
        for (index in 0 until courtCount) {
            // Stops once fewer than four players remain, so later courts stay unfilled and the
            // leftovers join the queue. With 10 players and 3 courts, two courts fill and 2 wait.
            if (roster.size < 4) break
            result.add(KOCCourt(index, sliceTwo(), sliceTwo()))
        }
        return Layout(result, roster.toList())
    }

    // Map each match of the round to a KOCCourt at its index.
    fun courts(of: Round): List<KOCCourt> = of.matches.mapIndexed { index, m ->
        KOCCourt(index, m.pair1, m.pair2)
    }

    // True when the round is a ladder round: it has matches, every match has
    // two players per side, and no player appears more than once.
    fun isLadderRound(round: Round): Boolean {
        val allPlayers = round.matches.flatMap { it.pair1 + it.pair2 }
        val ids = allPlayers.map { it.id }
        return round.matches.isNotEmpty() &&
            round.matches.all { it.pair1.size == 2 && it.pair2.size == 2 } &&
            ids.toSet().size == ids.size
    }

    // Winner/loser for a scored ladder match; null if unscored or ambiguous.
    fun outcome(of: Match): Outcome? {
        val s1 = of.scoresPair1 ?: return null
        val s2 = of.scoresPair2 ?: return null
        if (of.pair1.size != 2 || of.pair2.size != 2) return null
        val pair1 = Pair(of.pair1[0], of.pair1[1])
        val pair2 = Pair(of.pair2[0], of.pair2[1])
        val side = of.winnerSide
        return when {
            // Different scores decide the match. On a tie winnerSide decides, and with no side set
            // the match is ambiguous.
            s1 != s2 -> if (s1 > s2) Outcome(pair1, pair2) else Outcome(pair2, pair1)
            side != null -> if (side == CourtSide.PAIR1) Outcome(pair1, pair2) else Outcome(pair2, pair1)
            else -> null
        }
    }

    // All outcomes for a fully scored ladder round; null when incomplete/ambiguous.
    fun outcomes(of: Round): List<Outcome>? {
        val result = of.matches.mapNotNull { outcome(it) }
        // Any unscored or ambiguous match, or a round with no matches, gives null.
        return if (result.size == of.matches.size && result.isNotEmpty()) result else null
    }

    // MARK: - Queue tracking (apply outcomes in round order)

    // The queue entering round `beforeRound`, from the opening
    // waitlist plus the outcomes of rounds 0..<beforeRound.
    fun queue(beforeRound: Int, players: List<Player>, rounds: List<Round>): List<Player> {
        // Returns an empty queue when beforeRound is out of range, including when there are no
        // rounds.
        if (beforeRound < 0 || beforeRound >= rounds.size) return emptyList()
        var state = waiting(rounds[0], players)
        for (entry in 0 until beforeRound) {
            // Only the bottom court changes the queue. An unscored or ambiguous round skips that
            // rotation but is still reconciled.
            outcomes(rounds[entry])?.lastOrNull()?.let { bottom ->
                state = afterBottomCourt(state, bottom.loser)
            }
            // entry + 1 is always in range because beforeRound < rounds.size.
            state = reconcile(state, rounds[entry + 1], players)
        }
        return state
    }

    // Players who are in the roster but absent from this round's courts.
    private fun waiting(round: Round, order: List<Player>): List<Player> {
        val onCourt = round.matches.flatMap { it.pair1 + it.pair2 }.map { it.id }.toSet()
        return order.filter { it.id !in onCourt }
    }

    // Bottom-court rotation: the two players at the front of the queue go on
    // court; the losing pair goes to the back of the queue.
    private fun afterBottomCourt(queue: List<Player>, loser: Pair): List<Player> =
        if (queue.size < 2) queue else queue.drop(2) + listOf(loser.player1, loser.player2)

    // Keep entries only for players who waited in the given round, in queue
    // order; other waiting players are appended in roster order.
    private fun reconcile(queue: List<Player>, round: Round, players: List<Player>): List<Player> {
        val actual = waiting(round, players)
        val actualIDs = actual.map { it.id }.toSet()
        // When the sets match, the tracked order is kept.
        if (queue.map { it.id }.toSet() == actualIDs) return queue
        val kept = queue.filter { it.id in actualIDs }
        val keptIDs = kept.map { it.id }.toSet()
        return kept + actual.filter { it.id !in keptIDs }
    }

    // MARK: - Next round assembly

    // Ladder round n -> n+1. `outcomes` from the current round's courts, the
    // queue entering it (used to bring the waits in), `ranking` = player
    // ids best -> worst (used only when not `fixedPairs`), `fixedPairs` =
    // courtmates stay partners.
    fun next(
        after: List<KOCCourt>,
        outcomes: List<Outcome>,
        queue: List<Player>,
        ranking: List<String>,
        fixedPairs: Boolean,
    ): Layout {
        var waitQueue = queue
        val count = after.size
        // Returns the current courts and queue unchanged when there are no courts or the outcome
        // count does not match the court count.
        if (count == 0 || outcomes.size != count) return Layout(after, queue)

        // Pairings per court: (side1, side2). Winners move up, losers move down.
        val segments = mutableListOf<kotlin.Pair<Pair, Pair>>()
        for (i in 0 until count) {
            val outcome = outcomes[i]
            // The bottom check comes first so a single court never reads outcomes[1].
            if (i == count - 1) {
                // Bottom: the losers from the court above (or this court's
                // winners when it is the only court) meet the front of the
                // queue, or this court's losers when fewer than two wait.
                val champion = if (i == 0) outcome.winner else outcomes[i - 1].loser
                // With fewer than two waiting, the queue is unchanged and this court's losers play
                // again.
                if (waitQueue.size >= 2) {
                    val challenger = Pair(waitQueue[0], waitQueue[1])
                    waitQueue = afterBottomCourt(waitQueue, outcome.loser)
                    segments.add(champion to challenger)
                } else {
                    segments.add(champion to outcome.loser)
                }
            } else if (i == 0) {
                // Top: this court's winners meet the winners from the court below.
                segments.add(outcome.winner to outcomes[1].winner)
            } else {
                // Middle: losers from the court above meet winners from the
                // court below.
                segments.add(outcomes[i - 1].loser to outcomes[i + 1].winner)
            }
        }

        val courtList = mutableListOf<KOCCourt>()
        for ((index, segment) in segments.withIndex()) {
            val side1 = segment.first
            val side2 = segment.second
            val court: KOCCourt = if (fixedPairs) {
                KOCCourt(index, listOf(side1.player1, side1.player2), listOf(side2.player1, side2.player2))
            } else {
                val all = listOf(side1.player1, side1.player2, side2.player1, side2.player2)
                // Players missing from the ranking sort last.
                val pool = all.sortedBy { rank(ranking, it) }
                // Holds partnerships from the previous courts where both players are among these
                // four.
                val old = mutableSetOf<Set<String>>()
                for (player in all) {
                    partner(player, after)?.let { partner ->
                        if (all.any { it.id == partner.id }) old.add(setOf(player.id, partner.id))
                    }
                }
                // Mesura mixta: dentro de los nuevos equipos, mitad de arriba
                // y mitad de abajo; en un court de 4 evita repetir pareja.
                val arrangements = listOf(
                    listOf(pool[0], pool[3], pool[1], pool[2]),
                    listOf(pool[0], pool[2], pool[1], pool[3]),
                    listOf(pool[0], pool[1], pool[2], pool[3]),
                )
                // Tries 1+4 v 2+3, then 1+3 v 2+4, then 1+2 v 3+4, taking the first that splits
                // every previous partnership; if none does, 1+4 v 2+3 is used.
                val chosen = arrangements.firstOrNull {
                    val a = setOf(it[0].id, it[1].id)
                    val b = setOf(it[2].id, it[3].id)
                    a !in old && b !in old
                } ?: arrangements[0]
                KOCCourt(index, listOf(chosen[0], chosen[1]), listOf(chosen[2], chosen[3]))
            }
            courtList.add(court)
        }
        return Layout(courtList, waitQueue)
    }

    // Rank helpers -----------------------------------------------------

    private fun rank(ranking: List<String>, player: Player): Int {
        val index = ranking.indexOf(player.id)
        return if (index < 0) Int.MAX_VALUE else index
    }

    // The player's courtmate on the first court where the player appears.
    private fun partner(player: Player, courts: List<KOCCourt>): Player? {
        for (court in courts) {
            // Only the first court containing the player is checked.
            if (court.pair1.any { it.id == player.id }) return court.pair1.firstOrNull { it.id != player.id }
            if (court.pair2.any { it.id == player.id }) return court.pair2.firstOrNull { it.id != player.id }
        }
        return null
    }
}
