package com.tellarex.app.feature.welcome

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.tellarex.app.startStubForTheApp
import com.tellarex.app.ui.shell.MainActivity
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.core.sync.close
import com.tellarex.core.sync.device
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/**
 * The profile step belongs to the account signed in: after one account gives its name and signs out, a second
 * account on the same device starts its profile step without the first account's name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rES-w400dp-h1600dp")
class ProfileSetupPerAccountTest {
    companion object {
        private lateinit var stub: BackendStub

        /** The backend setting is read when Robolectric creates the application, so it is set first. */
        @BeforeClass @JvmStatic
        fun pointAtTheStub() { stub = startStubForTheApp() }

        @AfterClass @JvmStatic
        fun stopTheStub() = stub.close()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun node(tag: String) = rule.onNodeWithTag(tag, useUnmergedTree = true)
    private fun tap(vararg tags: String) = tags.forEach { node(it).performClick() }
    private fun await(tag: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs [email], an account on the server with no profile yet, in through the welcome screen's sheet. */
    private fun signInWithoutProfile(email: String) {
        runBlocking { stub.device().auth.run { signUp(email, "secret-pass"); verifySignupCode(email, stub.lastCode(email)!!) } }
        await("welcome.signIn")
        tap("welcome.signIn", "signIn.manual")
        node("signIn.email").performTextInput(email)
        node("signIn.password").performTextInput("secret-pass")
        tap("signIn.submitPassword")
        await("profileSetup")
    }

    @Test
    fun secondAccountOnTheDeviceDoesNotInheritTheFirstAccountsName() {
        signInWithoutProfile("ana@example.com")
        node("profileSetup.name").performTextInput("Ana Ruiz")
        tap("profileSetup.skipPhoto")
        await("shell.tab.myGame")
        tap("shell.tab.myGame", "myGame.settings", "settings.account")
        await("account.signOut")
        node("account.signOut").performScrollTo().performClick()

        signInWithoutProfile("bruno@example.com")
        node("profileSetup.name").assert(!hasText("Ana Ruiz"))
    }

    @Test
    @Config(qualifiers = "es-rES-w1000dp-h1600dp")
    fun onAWideScreenTheWelcomeAndTheProfileStepKeepToTheReadableWidth() {
        // Capped and centred, a page's column starts past half of what the screen has beyond the cap.
        val inset = (1000.dp - OnePadelLayout.maxContentWidth) / 2
        fun headingStartsInside() = assertTrue(
            rule.onAllNodes(isHeading(), useUnmergedTree = true).onFirst().getBoundsInRoot().left >= inset,
        )
        await("welcome.signIn")
        headingStartsInside()
        signInWithoutProfile("carla@example.com")
        headingStartsInside()
    }
}
