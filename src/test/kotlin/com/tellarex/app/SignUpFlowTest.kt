package com.tellarex.app

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.tellarex.app.ui.shell.MainActivity
import com.tellarex.core.sync.close
import com.tellarex.core.sync.device
import com.tellarex.core.sync.signIn
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/**
 * The account job through the app's own screens against the backend replacement: create an account with
 * email and password, confirm it with the emailed code, set up the profile and reach the shell signed in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rES-w400dp-h1600dp")
class SignUpFlowTest {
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

    @Test
    fun newAccountWithEmailCodeAndNameReachesTheShellAndTheServer() {
        val email = "lucia@example.com"
        tap("welcome.create", "signIn.manual", "signIn.signUp")
        node("signIn.email").performTextInput(email)
        node("signIn.password").performTextInput("secret-pass")
        tap("signIn.submitSignUp")
        await("signIn.code")
        node("signIn.code").performTextInput(stub.lastCode(email)!!)
        tap("signIn.verify")
        // The confirmation closes the sheet; a new account still owes its profile.
        await("profileSetup")
        node("profileSetup.name").performTextInput("Lucía Ortega")
        tap("profileSetup.skipPhoto")
        await("shell.tab.myGame")
        tap("shell.tab.myGame")
        rule.onNodeWithText("Lucía Ortega", substring = true, useUnmergedTree = true).assertExists()

        // Another device signed in with the same email is the app's user and reads the published profile back.
        val userId = (rule.activity.application as OnePadelApplication).container.authStore.currentUserId
        val other = stub.device()
        runBlocking {
            other.signIn(email)
            assertEquals(userId, other.authStore.currentUserId)
        }
        // The name is published in the background once the profile step is done.
        settle { runBlocking { other.sync.fetchProfile(userId!!)?.displayName } == "Lucía Ortega" }
    }
}
