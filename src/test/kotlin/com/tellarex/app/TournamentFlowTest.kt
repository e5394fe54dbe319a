package com.tellarex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.tellarex.app.feature.court.ScoreCapture
import com.tellarex.app.feature.court.ScoreEntry
import com.tellarex.app.ui.shell.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The offline tournament job through the app's own screens, from MainActivity's Play tab to My Game's
 * history, and the setup and score rules it rests on. A tall screen keeps every control in view.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class TournamentFlowTest {
    @get:Rule val composeRule = createAndroidComposeRule<MainActivity>()

    private fun node(tag: String) = composeRule.onNodeWithTag(tag, useUnmergedTree = true)
    private fun text(text: String) = composeRule.onNodeWithText(text, substring = true, useUnmergedTree = true)
    private fun tap(vararg tags: String) = tags.forEach { node(it).performClick() }

    /** Opens the organizer from the Play tab, picks [format] and types [names] into the player rows. */
    private fun enterPlayers(format: String, names: List<String>) {
        tap("play.create", "format.row.$format")
        names.forEachIndexed { i, name -> node("players.name.$i").performTextInput(name) }
    }

    @Test
    fun offlineAmericanoRunsFromPlayToMyGameHistory() {
        enterPlayers("americano", listOf("Ana", "Bea", "Carla", "Dani"))
        tap("players.continue")
        // The fewest rounds the rules allow: the counter stops at one.
        repeat(5) { tap("config.rounds.decrement") }
        tap("config.generate", "ready.start", "round.end.0")
        // Court 1, Ana & Dani against Bea & Carla: 6-2 from the score pad.
        tap("results.picker.0.6", "results.picker.0.2", "results.submit.0")
        tap("standings.finish")
        composeRule.waitForIdle()
        // Finishing opens the tournament on My Game; back leads to the tab, whose history lists it.
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        text("Historial").performClick()
        val rows = composeRule.onAllNodes(
            SemanticsMatcher("a history row") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("myGame.row.") == true },
            useUnmergedTree = true,
        )
        rows.assertCountEquals(1)
        rows.onFirst().assert(hasContentDescription("Americano. 4 jugadores. Ganó Ana", substring = true))
    }

    @Test
    fun playersStepDropsBlankRowsAndBlocksRepeatedNames() {
        // A blank name is no player: three names and a blank row are too few for Americano.
        enterPlayers("americano", listOf("Ana", "Bea", "Carla", "   "))
        text("Mínimo 4 jugadores").assertExists()
        tap("players.continue")
        text("Hacen falta al menos 4 jugadores; ahora hay 3.").assertExists()
        node("config.generate").assertDoesNotExist()
        // The same name up to case, accents and spaces is a repeat, which blocks continuing.
        node("players.name.3").performTextReplacement(" ána")
        text("Nombres repetidos: Ana").assertExists()
        tap("players.continue")
        node("config.generate").assertDoesNotExist()
        // A distinct name clears the warning and the roster moves on to the rules.
        node("players.name.3").performTextReplacement("Dani")
        node("players.duplicateWarning").assertDoesNotExist()
        tap("players.continue")
        node("config.generate").assertExists()
    }

    @Test
    fun resultsNeedEveryScoreAndAWinnerForATieWhereTheFormatRequiresOne() {
        // King of the Court needs a winner on every court; eight players fill its two courts.
        enterPlayers("kingOfTheCourt", listOf("Ana", "Bea", "Carla", "Dani", "Eva", "Fran", "Gala", "Hugo"))
        tap("players.continue", "config.generate", "ready.start", "round.end.0")
        // Court 1 takes 6-2; court 2 only its first score, so the round is not complete.
        tap("results.picker.0.6", "results.picker.0.2", "results.picker.0.4")
        node("results.submit.0").assertIsNotEnabled()
        // 4-4 is complete but level: saving waits for the chosen winner.
        tap("results.picker.0.4")
        node("results.submit.0").assertIsNotEnabled()
        tap("results.winner.0.1.pair1")
        node("results.submit.0").assertIsEnabled()
    }

    @Test
    fun aScoreOtherThanDigitsLeavesTheCourtUnscored() {
        for (refused in listOf("-3", "+3", "2.5", "6a", "99999999999")) {
            val capture = ScoreCapture(listOf(ScoreEntry("m1", "Ana & Dani", "Bea & Carla", refused, "6")), null)
            assertFalse(refused, capture.isComplete())
            assertTrue(refused, capture.scores.isEmpty())
        }
        val capture = ScoreCapture(listOf(ScoreEntry("m1", "Ana & Dani", "Bea & Carla", " 7 ", "6")), null)
        assertTrue(capture.isComplete())
        assertEquals(7 to 6, capture.scores.single().let { it.pair1 to it.pair2 })
    }

    @Test
    fun queueKingOfTheCourtKeepsACourtsUnrecordedPointsWhileTheStandingsAreOpen() {
        enterPlayers("queueKingOfCourt", listOf("Ana", "Bea", "Carla", "Dani", "Eva", "Fran", "Gala", "Hugo"))
        tap("players.continue", "config.generate", "ready.start")
        // The first key press puts a blank count at 0, the second makes it 1.
        tap("session.score.0.1.plus", "session.score.0.1.plus", "session.standings")
        composeRule.waitForIdle()
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        node("session.court.0").assert(hasAnyDescendant(hasText("1")))
    }
}
