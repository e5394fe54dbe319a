/*
 * Seeds the stub backend's home_notices table with four notices and checks which one a
 * HomeNoticesSource shows for app version 1.5 when the device language list is es-MX. The source
 * learns the signed-in user through accountChanged and publishes its pick on the notice flow from
 * a coroutine on the test scope. After that, dismiss moves the pick to the next candidate straight
 * away. Two sources built over the same MemoryPrefs show that a dismissal is remembered, while the
 * notice marked not dismissible keeps showing.
 */
package com.tellarex.core.notices

import com.tellarex.core.sync.MemoryPrefs
import com.tellarex.core.sync.device
import com.tellarex.core.sync.eventually
import com.tellarex.core.sync.signUp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import com.tellarex.core.sync.close
import stubs.BackendStub

/** Home notices as AppContainer builds them, read from the home_notices table of the backend replacement. */
class HomeNoticesTest {
    /**
     * A fresh stub per test instance; it is closed in stop together with the scope.
     */
    private val stub = BackendStub.start()
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the source's other work
     * on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() {
        scope.cancel()
        stub.close()
    }

    @Test
    fun bestFittingNoticeShowsInTheDeviceLanguageAndDismissalSticks() = runBlocking {
        // Priorities 9, 5, 2 and 1. The assertions expect "ios" and "newer-app" (min_version 2.0
        // is above the app's 1.5) to be skipped, so "torneo" at priority 2 is the best fit left.
        listOf(
            """{"id":"ios","platforms":["ios"],"priority":9,"texts":{"en":{"title":"T","body":"B"}}}""",
            """{"id":"newer-app","platforms":["android"],"priority":5,"min_version":"2.0","texts":{"en":{"title":"T","body":"B"}}}""",
            """{"id":"torneo","platforms":["android"],"priority":2,"action_url":"https://tellarex.com/torneo",
                "texts":{"es":{"title":"Torneo","body":"Apúntate","action":"Ver"},"en":{"title":"Tournament","body":"Join"}}}""",
            """{"id":"terms","platforms":["android"],"priority":1,"dismissible":false,"texts":{"en":{"title":"Terms","body":"New"}}}""",
        ).forEach { stub.seed("home_notices", Json.parseToJsonElement(it).jsonObject) }
        val backend = stub.device()
        backend.signUp(stub, "ana@example.com", "Ana")
        val prefs = MemoryPrefs()
        // A local factory, so the reopened source shares this backend, scope and above all the
        // same prefs.
        fun source() = HomeNoticesSource(backend.homeNotices, prefs, scope, "1.5", { listOf("es-MX") })

        val source = source()
        source.accountChanged(backend.authStore.currentUserId)
        // The notice is published asynchronously, so the test polls for up to five seconds instead
        // of reading it at once.
        eventually { source.notice.value != null }
        // For es-MX the es texts are chosen, including the action label "Ver" and the action_url.
        assertEquals(ShownHomeNotice("torneo", "Torneo", "Apúntate", "Ver", "https://tellarex.com/torneo", true), source.notice.value)

        source.dismiss("torneo")
        // Dismissal takes effect synchronously: no waiting is needed before the next notice,
        // "terms", appears.
        assertEquals("terms", source.notice.value?.id)
        source.dismiss("terms")
        // "terms" has only en texts, so its English body shows for an es-MX device. Because it is
        // marked not dismissible, dismissing it leaves it shown.
        assertEquals("New", source.notice.value?.body)
        // Signing out clears the notice.
        source.accountChanged(null)
        assertNull(source.notice.value)

        val reopened = source()
        reopened.accountChanged(backend.authStore.currentUserId)
        eventually { reopened.notice.value != null }
        // The fresh source still skips "torneo", so the dismissal was kept in prefs and not only
        // in the first source's memory.
        assertEquals("terms", reopened.notice.value?.id)
    }
}
