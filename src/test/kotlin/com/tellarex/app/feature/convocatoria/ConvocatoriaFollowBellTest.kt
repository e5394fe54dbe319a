package com.tellarex.app.feature.convocatoria

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellarex.app.OnePadelApplication
import com.tellarex.app.R
import com.tellarex.app.startStubForTheApp
import com.tellarex.app.ui.shell.MainActivity
import com.tellarex.core.backend.SeriesFollowPolicy
import com.tellarex.core.series.OnePadelAgendaItem
import com.tellarex.core.sync.close
import com.tellarex.core.sync.device
import com.tellarex.core.sync.signUp
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/**
 * The follow bell of a scheduled date's detail, opened from its invite link: shown to a player of an open series,
 * absent where following is refused (an invited-only series) and on the organizer's own date.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rES-w400dp-h1600dp")
class ConvocatoriaFollowBellTest {
    companion object {
        private lateinit var stub: BackendStub

        @BeforeClass @JvmStatic
        fun pointAtTheStub() { stub = startStubForTheApp() }

        @AfterClass @JvmStatic
        fun stopTheStub() = stub.close()
    }

    @get:Rule val rule = createEmptyComposeRule()

    private fun present(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The bell by its spoken label: its "convocatoria.follow" tag sits inside its clearAndSetSemantics, which drops it. */
    private val bell = hasContentDescription(
        ApplicationProvider.getApplicationContext<OnePadelApplication>().getString(R.string.convocatoria_follow_series), substring = true,
    )

    /** Opens [date]'s invite link in MainActivity, waits for its actions row, then for the bell to be [shown] or not. */
    private fun bellOn(date: OnePadelAgendaItem, shown: Boolean) {
        val app = ApplicationProvider.getApplicationContext<OnePadelApplication>()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(inviteLink(date)), app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            rule.waitUntil(10_000) { present(hasTestTag("convocatoria.share")) }
            rule.waitUntil(5_000) { present(bell) == shown }
        }
    }

    @Test
    fun bellShowsOnlyWhereThePlayerMayFollow() {
        val container = ApplicationProvider.getApplicationContext<OnePadelApplication>().container
        val olga = stub.device()
        val (open, invitedOnly) = runBlocking {
            olga.signUp(stub, "olga@example.com", "Olga")
            val plays = olga.plays()
            val open = plays.createDate()
            val invitedOnly = plays.createDate()
            check(olga.occurrenceInvites.setFollowPolicy(invitedOnly.seriesId!!, SeriesFollowPolicy.INVITED))
            open to invitedOnly
        }
        val own = container.onMain {
            container.backend.signUp(stub, "ben@example.com", "Ben")
            container.convocatoriasStore().createDate()
        }

        bellOn(open, shown = true)
        bellOn(invitedOnly, shown = false)
        bellOn(own, shown = false)
    }
}
