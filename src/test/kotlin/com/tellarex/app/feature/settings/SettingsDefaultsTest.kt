/*
 * Runs the real MainActivity and moves through it by Compose test tags. It sets two standings
 * defaults in Settings, opens the setup for a new King of the Court tournament, and then reads the
 * organizer state from the application's container. tap, tapIn and back are the only ways the test
 * drives the screen. Each picker must be left with back before the next Settings row or tab can be
 * reached.
 */
package com.tellarex.app.feature.settings

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.tellarex.app.OnePadelApplication
import com.tellarex.app.ui.shell.MainActivity
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.StandingsCriterion
import com.tellarex.engine.TournamentFormatID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The standings defaults chosen in Settings are what a new tournament's setup starts with. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsDefaultsTest {
    /**
     * The rule starts MainActivity fresh for the test, so every path begins from the shell's tabs.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the tags in order, so each tag must exist once the click before it has taken effect.
     * The unmerged tree lets the test match tags set on children that are merged into a clickable
     * parent.
     */
    private fun tap(vararg tags: String) = tags.forEach { rule.onNodeWithTag(it, useUnmergedTree = true).performClick() }

    /** Taps the node inside the list tagged [list] that [matcher] picks. */
    private fun tapIn(list: String, matcher: SemanticsMatcher) =
        rule.onNode(matcher and hasAnyAncestor(hasTestTag(list)), useUnmergedTree = true).performClick()

    /**
     * Runs on the UI thread because the activity's back dispatcher is used from the main thread.
     * It leaves whichever picker is open.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun championRuleAndTiebreakOrderChosenInSettingsStartTheNextKingOfTheCourt() {
        // The first two tags open Settings from the My Game tab, and the third opens the
        // champion-rule picker.
        tap("shell.tab.myGame", "myGame.settings", "settings.kocChampionRule")
        // Matches by visible text, limited to the picker's list, so a label with the same text
        // elsewhere on screen is not clicked.
        tapIn("settings.kocChampionRule.list", hasText("Ganador de la pista del rey en la última ronda"))
        // Returns to Settings so the tiebreak row can be tapped.
        back()
        tap("settings.tiebreakOrder")
        // Points moves below the points difference: difference, points, wins.
        tapIn("settings.tiebreakOrder.list", hasContentDescription("Bajar Puntos"))
        // Leaves the tiebreak list before switching to the Play tab.
        back()
        tap("shell.tab.play", "play.create", "format.row.kingOfTheCourt")
        // Waits until the format tap has reached the organizer state before that state is read.
        rule.waitForIdle()

        // Reads the setup state directly instead of through the screen, so the assertions do not
        // depend on how setup shows these values.
        val state = (rule.activity.application as OnePadelApplication).container.organizer.state.value
        assertEquals(TournamentFormatID.KING_OF_THE_COURT, state.selectedFormat)
        assertEquals(KOCChampionRule.LAST_COURT_WINNER, state.kocChampionRule)
        // The whole list is compared, so the test checks the order of the criteria as well as
        // which ones are present.
        assertEquals(
            listOf(StandingsCriterion.DIFF, StandingsCriterion.POINTS, StandingsCriterion.WINS),
            state.standingsTiebreakOrder.criteria,
        )
    }
}
