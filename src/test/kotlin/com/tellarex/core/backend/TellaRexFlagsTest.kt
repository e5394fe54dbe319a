package com.tellarex.core.backend

import com.tellarex.core.sync.MemoryPrefs
import com.tellarex.core.sync.close
import com.tellarex.core.sync.device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.BackendStub
import stubs.obj

/** Remote app flags as AppContainer builds them (turned on): a flag set on the server rules the next start. */
class TellaRexFlagsTest {
    private val stub = BackendStub.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = MemoryPrefs()

    /** One start of the app: its own backend over the device's kept preferences. */
    private fun start() = TellaRexFlags(stub.device().appFlags, prefs, scope, true)

    @After
    fun stop() {
        scope.cancel()
        stub.close()
    }

    @Test
    fun facebookFriendsFlagSetOnTheServerIsOnAtTheNextStart() = runBlocking {
        stub.seed("app_flags", obj("name" to TellaRexFlags.FACEBOOK_FRIENDS_AT_SIGN_IN, "enabled" to true))
        val first = start()
        assertFalse(first.facebookFriendsConfirmed)
        first.refresh()!!.await()

        assertTrue(start().facebookFriendsConfirmed)
    }

    @Test
    fun aStartThatCannotReadTheFlagsKeepsTheCachedValue() = runBlocking {
        stub.seed("app_flags", obj("name" to TellaRexFlags.FACEBOOK_FRIENDS_AT_SIGN_IN, "enabled" to true))
        start().refresh()!!.await()
        val offline = start()
        stub.stop()

        assertTrue(offline.awaitFacebookFriendsConfirmed())
    }
}
