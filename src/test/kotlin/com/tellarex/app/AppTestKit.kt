package com.tellarex.app

import android.os.Looper
import com.tellarex.app.platform.account.FakeAndroidKeyStore
import com.tellarex.core.sync.eventually
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** Starts the backend replacement and points the app at it; call it in @BeforeClass, before Robolectric creates the application. */
internal fun startStubForTheApp(): BackendStub {
    FakeAndroidKeyStore.install()
    return BackendStub.start().also {
        System.setProperty("tellarex.backend.url", it.url)
        System.setProperty("tellarex.backend.anonKey", it.anonKey)
    }
}

/** Waits for [condition] while Robolectric's main looper runs the app's coroutines. */
internal fun settle(condition: () -> Boolean) = eventually {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}
