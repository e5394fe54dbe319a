package com.tellarex.app

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.tellarex.app.platform.push.OnePadelPushNotifications

/**
 * Application that starts crash reporting and owns the process-wide [AppContainer].
 */
public class OnePadelApplication : Application() {

    public lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Sentry starts before the container is built, so errors thrown while building it can be
        // reported.
        SentryInit.start(this)
        container = AppContainer(this)
        // Removes the default provider photo.
        container.cleanUpDefaultProviderPhoto()
        // Create the notification channel up-front.
        OnePadelPushNotifications.ensureChannel(this)
    }
}

/**
 * Returns the process-scoped [AppContainer].
 */
@Composable
public fun rememberAppContainer(): AppContainer {
    val context = LocalContext.current
    // Throws ClassCastException unless the application class is OnePadelApplication.
    val app = context.applicationContext as OnePadelApplication
    return app.container
}
