package com.tellarex.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each format's own rule, through the registry and the calls the organizer makes. */
class TournamentFormatsTest {
    private fun players(names: String, gendered: Boolean = false) = names.map { c ->
        Player(id = "$c", name = "$c", gender = if (!gendered) null else if (c.isUpperCase()) PlayerGender.MALE else PlayerGender.FEMALE)
    }

    private fun context(
        id: TournamentFormatID, players: List<Player>, done: List<Round>, total: Int,
        courts: Int? = null, koc: KOCPartnerMode? = null,
    ) = TournamentContext(
        players, done, TournamentFormatRegistry.format(id).calculateStandings(done, players),
        TournamentConfig(players.map { it.name }, 600, format = id, courtCount = courts, kocPartnerMode = koc), total,
    )

    private fun static(id: TournamentFormatID, players: List<Player>, total: Int, courts: Int? = null) =
        (TournamentFormatRegistry.format(id) as StaticTournamentFormat).generateAllRounds(context(id, players, emptyList(), total, courts))

    private fun next(id: TournamentFormatID, players: List<Player>, done: List<Round>, koc: KOCPartnerMode? = null) =
        (TournamentFormatRegistry.format(id) as DynamicTournamentFormat).generateNextRound(context(id, players, done, 10, koc = koc))

    /** Scores each match with the given scores, in match order. */
    private fun Round.scored(vararg scores: Int) =
        copy(matches = matches.mapIndexed { i, m -> m.withScores(scores[2 * i], scores[2 * i + 1]) })

    private fun Round.names() = matches.map { m -> m.pair1.joinToString("") { it.name } + "-" + m.pair2.joinToString("") { it.name } }

    private fun partnerCounts(rounds: List<Round>) = rounds.flatMap { it.matches }.flatMap { listOf(it.pair1, it.pair2) }
        .groupingBy { p -> p.map { it.id }.sorted().joinToString("") }.eachCount()

    @Test
    fun americanoRotatesEveryPartnershipOnceSpreadsRestsAndScoresIndividually() {
        val eight = players("ABCDEFGH")
        val rounds = static(TournamentFormatID.AMERICANO, eight, 7)
        assertEquals(7, rounds.size)
        assertTrue(rounds.all { r -> r.matches.size == 2 && r.matches.flatMap { it.pair1 + it.pair2 }.toSet().size == 8 })
        val partners = partnerCounts(rounds)
        assertEquals(28, partners.size)
        assertTrue(partners.values.all { it == 1 })

        // Five players on one court: one rests each round, and nobody rests twice.
        val five = players("ABCDE")
        val rests = static(TournamentFormatID.AMERICANO, five, 5).map { r -> five - r.matches.flatMap { it.pair1 + it.pair2 }.toSet() }
        assertTrue(rests.all { it.size == 1 })
        assertEquals(five.toSet(), rests.flatten().toSet())
        // Six players on one court: two rest each round, and over ten rounds nobody rests twice more than another.
        val six = players("ABCDEF")
        val restCounts = static(TournamentFormatID.AMERICANO, six, 10)
            .flatMap { r -> six - r.matches.flatMap { it.pair1 + it.pair2 }.toSet() }.groupingBy { it }.eachCount()
        assertEquals(six.toSet(), restCounts.keys)
        assertTrue(restCounts.values.max() - restCounts.values.min() <= 1)

        // Standings are individual: both winners of a 6-2 get 6 for and 2 against; the others trail.
        val first = rounds[0].scored(6, 2, 3, 1)
        val standings = TournamentFormatRegistry.format(TournamentFormatID.AMERICANO).calculateStandings(listOf(first), eight)
        assertEquals(first.matches[0].pair1.toSet(), standings.take(2).map { it.player }.toSet())
        assertEquals(listOf(6, 2, 1), listOf(standings[0].pointsFor, standings[0].pointsAgainst, standings[0].matchesWon))
        // Formats without a class of their own run as Americano.
        assertTrue(TournamentFormatRegistry.format(TournamentFormatID.CLUB_MEXICANO) is AmericanoFormat)
    }

    @Test
    fun mexicanoSeatsByRankingOneAndFourAgainstTwoAndThree() {
        val eight = players("ABCDEFGH")
        val first = next(TournamentFormatID.MEXICANO, eight, emptyList())
        assertEquals(listOf("AD-BC", "EH-FG"), first.names())
        // A, D on 10; E, H on 7; F, G on 3; B, C on 0: ranking A D E H F G B C.
        val second = next(TournamentFormatID.MEXICANO, eight, listOf(first.scored(10, 0, 7, 3)))
        assertEquals(listOf("AH-DE", "FC-GB"), second.names())
    }

    @Test
    fun mixAmericanoPairsEveryManWithEveryWomanOnceAndChecksGenders() {
        val mixed = players("AaBbCcDd", gendered = true)
        val rounds = static(TournamentFormatID.AMERICANO_MEZCLA, mixed, 4)
        val pairs = rounds.flatMap { it.matches }.flatMap { listOf(it.pair1, it.pair2) }
        assertTrue(pairs.all { p -> p.map { it.gender }.toSet() == setOf(PlayerGender.MALE, PlayerGender.FEMALE) })
        assertEquals(16, partnerCounts(rounds).size)

        val format = TournamentFormatRegistry.format(TournamentFormatID.AMERICANO_MEZCLA)
        val config = TournamentConfig(emptyList(), 600)
        val invalid = format.validate(players("ABCd", gendered = true) + Player(name = "x"), config) as ValidationResult.Invalid
        assertEquals(
            listOf(FormatValidationError.RequiresGenderAssignment(1), FormatValidationError.GenderImbalance(3, 1)),
            invalid.errors,
        )
    }

    @Test
    fun mixicanoCrossesRankSlotsBetweenMenAndWomen() {
        val mixed = players("AaBbCcDd", gendered = true)
        // Men A B C D and women a b c d by rank: each man plays with the woman of the other slot.
        assertEquals(listOf("Ab-Ba", "Cd-Dc"), next(TournamentFormatID.MIXICANO, mixed, emptyList()).names())
    }

    @Test
    fun teamMexicanoKeepsPairsAndSeatsThemByRanking() {
        val eight = players("ABCDEFGH")
        val first = next(TournamentFormatID.TEAM_MEXICANO, eight, emptyList())
        assertEquals(listOf("AB-CD", "EF-GH"), first.names())
        val scored = first.scored(2, 6, 1, 6)
        // GH (6, +5) and CD (6, +4) lead; AB (2) and EF (1) follow.
        assertEquals(listOf("GH-CD", "AB-EF"), next(TournamentFormatID.TEAM_MEXICANO, eight, listOf(scored)).names())
        val format = TournamentFormatRegistry.format(TournamentFormatID.TEAM_MEXICANO)
        val winner = format.determineWinners(format.calculateStandings(listOf(scored), eight)).single()
        assertEquals("G & H", winner.displayName)
    }

    @Test
    fun roundRobinMeetsEveryPairOnceWithAByeForAnOddPairCount() {
        val six = players("ABCDEF")
        val rounds = static(TournamentFormatID.ROUND_ROBIN_FIXED, six, 10)
        // Three fixed pairs: the rounds stop at three, one match each, one pair sitting out.
        assertEquals(3, rounds.size)
        assertTrue(rounds.all { it.matches.size == 1 })
        assertEquals(setOf("AB-EF", "CD-EF", "AB-CD").map { it.split("-").toSet() }.toSet(),
            rounds.flatMap { it.names() }.map { it.split("-").toSet() }.toSet())
        // Ten rounds were asked for, but the tournament is complete once its three are played.
        val played = rounds.map { it.scored(6, 3) }
        assertTrue(TournamentFormatRegistry.format(TournamentFormatID.ROUND_ROBIN_FIXED)
            .isComplete(context(TournamentFormatID.ROUND_ROBIN_FIXED, six, played, 10)))
    }

    @Test
    fun monradPairsEqualRecordsAndRanksByTheWinLossPath() {
        val eight = players("ABCDEFGH")
        val format = TournamentFormatRegistry.format(TournamentFormatID.MONRAD)
        assertTrue(format.validate(players("ABCDEF"), TournamentConfig(emptyList(), 600)) is ValidationResult.Invalid)
        val first = next(TournamentFormatID.MONRAD, eight, emptyList()).scored(6, 2, 1, 6)
        assertEquals(listOf("AB-CD", "EF-GH"), first.names())
        // Winners AB and GH meet; losers CD and EF meet.
        val second = next(TournamentFormatID.MONRAD, eight, listOf(first)).scored(6, 3, 2, 6)
        assertEquals(listOf("AB-GH", "CD-EF"), second.names())
        val order = format.calculateStandings(listOf(first, second), eight).map { it.player.name }
        assertEquals(listOf("A", "B", "G", "H", "E", "F", "C", "D"), order)
    }

    @Test
    fun beatTheBoxRotatesInsideBoxesThenRegroupsByRanking() {
        val eight = players("ABCDEFGH")
        val format = TournamentFormatRegistry.format(TournamentFormatID.BEAT_THE_BOX) as PhasedTournamentFormat
        val done = mutableListOf<Round>()
        repeat(3) { done += next(TournamentFormatID.BEAT_THE_BOX, eight, done).scored(6, 2, 5, 0) }
        assertEquals(listOf("AB-CD", "EF-GH"), done[0].names())
        assertEquals(listOf("AD-BC", "EH-FG"), done[2].names())
        assertTrue(format.shouldTransitionPhase(context(TournamentFormatID.BEAT_THE_BOX, eight, done, 6)))
        // A 18, E 15, then B C D 10 and F G H 5: the gold box is A E B C.
        val phase2 = format.transitionPhase(context(TournamentFormatID.BEAT_THE_BOX, eight, done, 6))
        assertEquals(3, phase2.newRounds.size)
        assertEquals(listOf("AE-BC", "DF-GH"), phase2.newRounds[0].names())
        assertEquals(listOf("Gold", "Silver"), phase2.grouping.groupLabels)
        val tiers = format.calculateStandings(done, eight).associate { it.player.name to it.bonusBreakdown }
        assertEquals(mapOf("Gold" to 0), tiers["B"])
        assertEquals(mapOf("Silver" to 0), tiers["D"])
    }

    @Test
    fun kingOfTheCourtMovesWinnersUpLosersDownAndBringsTheQueueIn() {
        val ten = players("ABCDEFGHIJ")
        val first = next(TournamentFormatID.KING_OF_THE_COURT, ten, emptyList())
        assertEquals(listOf("AB-CD", "EF-GH"), first.names())
        val scored = first.scored(6, 2, 2, 6)
        // Top: both courts' winners. Bottom: the top court's losers against the queue front (I J);
        // rotating partners split every old partnership, fixed partners keep it.
        assertEquals(listOf("AH-BG", "CJ-DI"), next(TournamentFormatID.KING_OF_THE_COURT, ten, listOf(scored)).names())
        assertEquals(listOf("AB-GH", "CD-IJ"),
            next(TournamentFormatID.KING_OF_THE_COURT, ten, listOf(scored), KOCPartnerMode.FIXED).names())
    }

    @Test
    fun queueKingOfCourtKeepsTheWinnersOnCourtAndCallsTheNextTwo() {
        val six = players("ABCDEF")
        val format = TournamentFormatRegistry.format(TournamentFormatID.QUEUE_KING_OF_COURT) as SessionBasedTournamentFormat
        fun play(court: CourtAssignment, queue: List<Player>, result: MatchResult) = format.processMatchResult(
            0, result, SessionContext(six, 1, mapOf(0 to court), queue, emptyList(), emptyList(), Long.MAX_VALUE),
        )
        val ab = Pair(six[0], six[1]); val cd = Pair(six[2], six[3]); val ef = Pair(six[4], six[5])
        val first = play(CourtAssignment(ab, cd), six.drop(4), MatchResult(CourtSide.PAIR1, 3, 6))
        assertEquals(CourtAssignment(cd, ef), first.updatedCourtAssignment)
        assertEquals(listOf(six[0], six[1]), first.loserPlayers)
        // A level score goes to the side reported as winner.
        val second = play(first.updatedCourtAssignment, six.take(2), MatchResult(CourtSide.PAIR2, 4, 4))
        assertEquals(CourtAssignment(ef, ab), second.updatedCourtAssignment)
    }
}
