package com.tellarex.app.platform.account

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.browser.auth.AuthTabIntent
import androidx.browser.customtabs.CustomTabsClient

/**
 * Presents an auth page in an Auth Tab when the browser supports it, or a plain Custom Tab
 * otherwise, and reports back the redirect URL it returns with.
 *
 * Construct it before the activity is started, since it registers an activity result launcher.
 */
class AuthPages(
    private val activity: ComponentActivity,
    private val onReturn: (String) -> Unit,
) {
    /** The URL last presented, reopened as a plain tab if the auth tab comes back with code 2 or 3. */
    private var lastUrl: String? = null

    /**
     * Registered at construction, because result launchers must be registered before the activity
     * is started.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        AuthTabIntent.registerActivityResultLauncher(activity) { result ->
            when (result.resultCode) {
                // The auth tab couldn't hand back the redirect: reopen the same URL as a plain Custom Tab.
                2, 3 ->
                    lastUrl?.let { activity.openCustomTab(it) }

                // A success with no result URI is ignored, and onReturn is not called.
                Activity.RESULT_OK -> result.resultUri?.let { onReturn(it.toString()) }

                else -> Unit
            }
        }

    /** Opens [url], waiting for the redirect named in its query when an auth tab is available. */
    fun open(url: String) {
        // Stored before branching, so the result callback can reopen this URL.
        lastUrl = url
        val browser = activity.authBrowser()
        val redirect = AuthRedirect.of(url)
        // An Auth Tab needs a callback to match before it closes, so without a parseable redirect
        // there is nothing for it to wait for.
        if (browser == null || redirect == null || !CustomTabsClient.isAuthTabSupported(activity, browser)) {
            // Fallback when no auth-capable browser or redirect is found: a plain Custom Tab.
            activity.openCustomTab(url)
            return
        }

        val intent = AuthTabIntent.Builder().build()
        // Pins the intent to the browser checked for Auth Tab support, so a different default
        // browser doesn't receive it.
        intent.intent.setPackage(browser)
        when (redirect) {
            is AuthRedirect.Https -> intent.launch(launcher, Uri.parse(url), redirect.host, redirect.path)
            is AuthRedirect.Scheme -> intent.launch(launcher, Uri.parse(url), redirect.scheme)
        }
    }
}
