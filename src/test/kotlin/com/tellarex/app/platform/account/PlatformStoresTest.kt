/*
 * Runs under a plain Application and checks two persistent stores. Each test writes through one
 * instance, then builds a fresh instance over the same directory or context and reads back.
 * KeystoreSessionStore needs FakeAndroidKeyStore installed before use, because the JVM has no
 * Android keystore.
 */
package com.tellarex.app.platform.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellarex.core.auth.AuthProvider
import com.tellarex.core.auth.PendingOAuth
import com.tellarex.core.auth.StoredSession
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stores that outlive a restart: a new instance reads what the old one wrote. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlatformStoresTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun sessionAndPendingSignInSurviveARestartEncrypted() {
        // Installed before any KeystoreSessionStore is built, so the store can find the keystore.
        FakeAndroidKeyStore.install()
        val dir = context.noBackupFilesDir
        val session = StoredSession("user-1", "access", "refresh", AuthProvider.GOOGLE, viaWhatsApp = true)
        KeystoreSessionStore(dir).apply {
            save(session)
            savePendingOAuth(PendingOAuth(AuthProvider.FACEBOOK, "verifier", nonce = "n"))
        }

        // The new instance sees only what reached the files, plus the keys held in
        // FakeAndroidKeyStore's process memory.
        val reopened = KeystoreSessionStore(dir)
        assertEquals(session, reopened.load())
        assertEquals(PendingOAuth(AuthProvider.FACEBOOK, "verifier", nonce = "n"), reopened.loadPendingOAuth())
        // Nothing readable lies on disk: the token is sealed.
        assertEquals(false, dir.listFiles()!!.any { "refresh" in it.readText(Charsets.ISO_8859_1) })

        // Both values are cleared, and fresh instances, not the one that cleared them, confirm
        // that nothing is left.
        reopened.clear()
        reopened.savePendingOAuth(null)
        assertNull(KeystoreSessionStore(dir).load())
        assertNull(KeystoreSessionStore(dir).loadPendingOAuth())
    }

    @Test
    fun unreadableSessionFileReadsAsSignedOut() {
        FakeAndroidKeyStore.install()
        // Uses its own subdirectory, so the planted file is the only thing the store finds.
        val dir = File(context.noBackupFilesDir, "broken").apply { mkdirs() }
        // Plain text is written under the file name the store reads. load must give null, meaning
        // signed out, rather than throw.
        File(dir, "onepadel-session").writeText("not sealed")
        assertNull(KeystoreSessionStore(dir).load())
    }

    @Test
    fun preferencesSurviveARestart() {
        SharedPreferencesKeyValueStore(context).apply {
            putString("name", "Ana")
            putString("gone", "x")
            // Writing null removes the key, so the reopened store reads it as absent.
            putString("gone", null)
            putInt("count", 3)
            // Duplicates and order are both expected back, so the value is kept as a list and not
            // a set.
            putStringList("keys", listOf("b", "a", "b"))
        }

        val reopened = SharedPreferencesKeyValueStore(context)
        assertEquals("Ana", reopened.getString("name"))
        assertNull(reopened.getString("gone"))
        assertEquals(3, reopened.getInt("count"))
        // A missing int reads as 0, and a missing list below reads as empty.
        assertEquals(0, reopened.getInt("missing"))
        assertEquals(listOf("b", "a", "b"), reopened.getStringList("keys"))
        assertEquals(emptyList<String>(), reopened.getStringList("missing"))
    }
}
