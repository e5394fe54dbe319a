package com.tellarex.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.tellarex.app.ui.shell.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/**
 * The start command (see the README): Robolectric creates OnePadelApplication and launches MainActivity with its
 * launcher intent, as Android does; a short scripted walk then saves a screenshot of each screen under target/start.
 * Offline by default; with -Dstart.backend=stub the app talks to the backend replacement in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rES-w360dp-h760dp-xhdpi")
class AppStart {
    companion object {
        private var stub: BackendStub? = null

        /** Runs before Robolectric creates the application, whose AppContainer reads the backend setting. */
        @BeforeClass @JvmStatic
        fun pointAtTheStub() {
            if (System.getProperty("start.backend") != "stub") return
            stub = BackendStub.start().also {
                System.setProperty("tellarex.backend.url", it.url)
                System.setProperty("tellarex.backend.anonKey", it.anonKey)
                System.setProperty("tellarex.update.url", "${it.url}/android/version.json")
            }
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private var shot = 0

    private fun screenshot(name: String) {
        rule.waitForIdle()
        val file = File("target/start/${++shot}-$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("screen: $file")
    }

    private fun tap(tag: String) = rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()

    @Test
    fun walk() {
        val stub = stub
        if (stub == null) {
            screenshot("play")
            tap("play.create")
            screenshot("organizer")
            tap("setup.close")
            tap("shell.tab.myGame")
            screenshot("my-game")
            tap("shell.tab.circle")
            screenshot("circle")
        } else {
            screenshot("welcome")
            tap("welcome.create")
            screenshot("create-account")
            tap("signIn.manual")
            screenshot("email")
            stub.stop()
        }
    }
}
