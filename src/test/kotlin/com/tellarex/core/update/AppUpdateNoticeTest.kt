package com.tellarex.core.update

import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.sync.MemoryPrefs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.BackendStub
import stubs.obj

/** The update notice as AppContainer builds it (turned on, installed from outside Play), fed by the stub's version feed. */
class AppUpdateNoticeTest {
    private val stub = BackendStub.start()

    init {
        System.setProperty("tellarex.update.url", "${stub.url}/android/version.json")
    }

    @After
    fun stop() {
        stub.stop()
        System.clearProperty("tellarex.update.url")
    }

    /** One start of the app: the source as AppContainer builds it, returned once its read of the feed is done. */
    private suspend fun noticeAtStart(installed: Long, prefs: KeyValueStore): AppUpdateNoticeSource = coroutineScope {
        AppUpdateNoticeSource(
            HttpRemoteVersionClient(System.getProperty("tellarex.update.url", HttpRemoteVersionClient.DEFAULT_URL)),
            prefs, this, installed, false, true,
        ).also { it.refresh() }
    }

    @Test
    fun newerBuildInTheFeedIsOfferedUntilDismissedAndTheSameBuildIsNot() = runBlocking {
        val apk = "https://tellarex.com/android/tellarex-8.apk"
        stub.appVersion = obj("versionCode" to 8, "apkUrl" to apk, "playStore" to false)
        val prefs = MemoryPrefs()

        val first = noticeAtStart(installed = 7, prefs)
        assertEquals(AppUpdateNotice.NewVersion(apk), first.notice.value)
        first.dismiss()
        assertEquals(AppUpdateNotice.None, noticeAtStart(installed = 7, prefs).notice.value)

        assertEquals(AppUpdateNotice.None, noticeAtStart(installed = 8, MemoryPrefs()).notice.value)
    }
}
