package com.tellarex.app.feature.account

import com.tellarex.app.OnePadelApplication
import com.tellarex.app.settle
import com.tellarex.app.startStubForTheApp
import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.sync.close
import com.tellarex.core.sync.device
import com.tellarex.core.sync.signIn
import com.tellarex.core.sync.signUp
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendStub

/**
 * The account and privacy screens' jobs through their view models on the app's own container against the backend
 * replacement: change the password, delete the account, and the two privacy switches reaching the server.
 */
@RunWith(RobolectricTestRunner::class)
class AccountAndPrivacyTest {
    companion object {
        private lateinit var stub: BackendStub

        /** The backend setting is read when Robolectric creates the application, so it is set first. */
        @BeforeClass @JvmStatic
        fun pointAtTheStub() { stub = startStubForTheApp() }

        @AfterClass @JvmStatic
        fun stopTheStub() = stub.close()
    }

    private val container get() = (RuntimeEnvironment.getApplication() as OnePadelApplication).container

    private fun SupabaseBackend.refuses(email: String, password: String) = runBlocking {
        runCatching { auth.signInWithPassword(email, password) }.exceptionOrNull() is AuthServiceError.InvalidCredentials
    }

    @Test
    fun changedPasswordReplacesTheOldOneAndADeletedAccountNoLongerSignsIn() {
        val email = "marta@example.com"
        runBlocking { container.backend.signUp(stub, email, "Marta Gil") }
        val userId = container.authStore.currentUserId

        assertNull(runBlocking { AccountViewModel(container).changePassword("new-secret-pass") })
        val other = stub.device()
        assertTrue(other.refuses(email, "secret-pass"))
        assertEquals(userId, runBlocking { other.auth.signInWithPassword(email, "new-secret-pass").userId })

        var deleted = false
        val privacy = PrivacyViewModel(container)
        privacy.deleteAccount { deleted = true }
        settle { deleted }
        assertNull(privacy.deleteError.value)
        assertNull(container.authStore.currentUserId)
        assertTrue(other.refuses(email, "new-secret-pass"))
    }

    @Test
    fun privacySwitchesReachTheServerForTheAccount() {
        val email = "nora@example.com"
        runBlocking { container.backend.signUp(stub, email, "Nora Paz") }
        val privacy = PrivacyViewModel(container)
        privacy.setHiddenFromStrangers(true)
        privacy.setGameVisible(false)

        // Another device signed in as the same user reads both settings back from the server.
        val other = stub.device().apply { runBlocking { signIn(email) } }
        settle {
            runBlocking { other.hideFromStrangers.hideFromStrangersSetting() && !other.personGame.gameVisibleSetting() }
        }
    }
}
