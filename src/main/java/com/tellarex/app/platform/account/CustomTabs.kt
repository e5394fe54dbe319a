package com.tellarex.app.platform.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/** Optional in-app handler for auth pages; when absent, pages open in a Custom Tab. */
val LocalAuthPages: ProvidableCompositionLocal<AuthPages?> = staticCompositionLocalOf { null }

/**
 * Returns an opener for sign-in/consent pages. Uses [LocalAuthPages] when one is
 * provided, otherwise opens the URL in a Custom Tab.
 *
 * The Custom Tab prefers the Chrome package; if Chrome isn't available it falls back to
 * whatever default Custom Tabs browser is installed.
 */
@Composable
fun rememberAuthPageOpener(): (String) -> Unit {
    val authPages = LocalAuthPages.current
    val context = LocalContext.current
    // Keyed on both values so a newly provided handler or context yields a new opener instead of a
    // lambda still holding the old ones.
    return remember(authPages, context) {
        { url: String ->
            if (authPages != null) {
                authPages.open(url)
            } else {
                context.openCustomTab(url)
            }
        }
    }
}

fun Context.openCustomTab(url: String) {
    val intent = CustomTabsIntent.Builder()
        .setShowTitle(true)
        .build()
    // Custom Tabs must launch as a new task when started from a non-Activity context.
    if (this !is Activity) intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // With no Custom Tabs browser found, no package is set and the system picks any app that
    // handles the URL.
    authBrowser()?.let { intent.intent.setPackage(it) }
    intent.launchUrl(this, Uri.parse(url))
}

private const val CHROME = "com.android.chrome"

/**
 * The first lookup ignores the default and returns Chrome only if it supports Custom Tabs. The
 * second returns the default or any provider, or null.
 */
internal fun Context.authBrowser(): String? =
    CustomTabsClient.getPackageName(this, listOf(CHROME), true)
        ?: CustomTabsClient.getPackageName(this, null)
