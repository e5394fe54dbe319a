/*
 * Hosts the app's only Compose UI and decides whether the welcome flow or the signed-in shell is
 * shown. onCreate installs the splash screen, forwards any launch link, builds AuthPages and
 * provides it to the composition, then collects auth, sign-in flow, waiting-link and on-court
 * state into OnePadelEntryGate. Two saveable flags, signingIn and welcomeInProgress, are set by
 * welcome callbacks and cleared once the shell appears. Start, resume and stop callbacks drive
 * timer, sync, autopilot, session and push work on the shared container, and new intents go
 * through the same deliver path as the launch intent.
 */
package com.tellarex.app.ui.shell

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.OnePadelApplication
import com.tellarex.app.feature.tournament.GuestResultSheet
import com.tellarex.app.feature.welcome.WelcomeScreen
import com.tellarex.app.feature.welcome.profileSetupNeeded
import com.tellarex.app.platform.account.AuthPages
import com.tellarex.app.platform.account.LocalAuthPages
import com.tellarex.app.platform.health.HealthConnectPrompt
import com.tellarex.app.platform.push.OnePadelPushNotifications
import com.tellarex.app.ui.components.rememberViewerFace
import com.tellarex.app.ui.theme.OnePadelTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Recomputed on every access by casting the application, so a different Application class
     * fails here with a ClassCastException.
     */
    private val container get() = (application as OnePadelApplication).container

    /** Platform sign-in pages serving this Activity — see [AuthPages]. Provided to the whole UI
     *  through [localAuthPages]. */
    private lateinit var authPages: AuthPages

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, as the splash screen library expects, so the splash
        // theme is handled before any content is set.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // A restored Activity has already delivered its launch intent.
        if (savedInstanceState == null) {
            deliver(intent)
        }

        // Assigned before setContent, so the lateinit field is initialized by the time the
        // composition provides it; a returning sign-in URL goes to the same link router as deep
        // links.
        authPages = AuthPages(
            activity = this,
            onReturn = { url -> container.links.open(url) },
        )

        setContent {
            CompositionLocalProvider(LocalAuthPages provides authPages) {
            OnePadelTheme {
                val authState by container.authStore.state.collectAsStateWithLifecycle()
                val flow by container.authFlow.state.collectAsStateWithLifecycle()
                val pendingDeepLink by container.links.waiting.collectAsStateWithLifecycle()
                val organizerIsOnCourt by container.organizerIsOnCourt.collectAsStateWithLifecycle()

                // Set when the user starts signing in from the welcome screen; cleared once the
                // shell is reached or the attempt ends.
                var signingIn by rememberSaveable { mutableStateOf(false) }

                // Keeps the welcome flow in front while a started sign-in still owes profile
                // setup; cleared by the welcome screen or once the shell is reached.
                var welcomeInProgress by rememberSaveable { mutableStateOf(false) }

                // derivedStateOf re-runs the gate when any collected state or flag it reads
                // changes, and the when below recomposes only when the resulting entry changes; an
                // unconfigured backend counts as signed in.
                val entry = remember {
                    derivedStateOf {
                        OnePadelEntryGate.entry(
                            signedIn = authState.isAuthenticated || !container.backend.config.isConfigured,
                            signInJustCompleted = flow.justCompletedSignIn,
                            waitingLink = pendingDeepLink,
                            signingIn = signingIn,
                            organizerOnCourt = organizerIsOnCourt,
                            welcomeInProgress = welcomeInProgress,
                        )
                    }
                }.value

                when (entry) {
                    is OnePadelEntry.Welcome -> WelcomeScreen(
                        welcome = entry,
                        onOpenSignIn = {
                            signingIn = true
                            welcomeInProgress = true
                        },
                        onSignInClosed = {
                            signingIn = false
                            // Stay in the welcome flow while a signed-in account still needs
                            // profile setup.
                            if (!container.authStore.isAuthenticated ||
                                !profileSetupNeeded(container.profiles.profile.value)
                            ) {
                                // For example, closing sign-in while still signed out, or signed
                                // in with a finished profile, ends the welcome flow; signed in
                                // with profile setup still needed keeps it.
                                welcomeInProgress = false
                            }
                        },
                        onProfileDone = {
                            welcomeInProgress = false
                        },
                    )
                    is OnePadelEntry.Shell -> {
                        // Keyed on Unit, so the reset runs once each time the Shell branch enters
                        // composition, leaving both flags false if the gate later returns to
                        // Welcome.
                        LaunchedEffect(Unit) {
                            signingIn = false
                            welcomeInProgress = false
                        }
                        ShellContent(confirmingSignIn = entry.confirmingSignIn)
                    }
                }
            }
            } // CompositionLocalProvider(localAuthPages)
        }
    }

    /**
     * The signed-in shell: `TellaRex`, the guest result sheet and the Health Connect prompt.
     */
    @Composable
    private fun ShellContent(confirmingSignIn: Boolean) {
        // Collected again here because ShellContent is a separate composable and does not receive
        // the value from onCreate's scope.
        val organizerIsOnCourt by container.organizerIsOnCourt.collectAsStateWithLifecycle()
        val viewerFace = rememberViewerFace()
        // Person id of the guest whose result sheet is shown, if any.
        var guestResult by rememberSaveable { mutableStateOf<String?>(null) }
        // Links arrive as events and are acknowledged through consumed, so a handled link is not
        // replayed.
        TellaRex(
            links = container.links.events,
            onLinkConsumed = container.links::consumed,
            profile = viewerFace,
            isOnCourt = organizerIsOnCourt,
            viewerPersonId = viewerFace?.personId,
            confirmingSignIn = confirmingSignIn,
            onGuestResult = { guestResult = it },
            knowsPerson = container::prepareFriendLink,
        )
        // The person id is passed as the sheet's token; being saveable, an open sheet survives
        // Activity recreation until dismissed.
        guestResult?.let { result -> GuestResultSheet(token = result, onDismiss = { guestResult = null }) }

        HealthConnectPrompt()
    }

    override fun onStart() {
        super.onStart()
        container.organizer.syncTimerOnForeground()
        container.sync.flushPendingQueue()
        container.liveAutopilot.resume()
        // Launched in appScope rather than a lifecycle scope, so the session refresh is not
        // cancelled when this Activity stops.
        container.appScope.launch {
            container.backend.refreshSessionIfExpiringSoon()
        }
    }

    override fun onResume() {
        super.onResume()
        container.refreshPush()
    }

    override fun onStop() {
        // The timer is suspended before the session is saved, so the saved session reflects the
        // background state; both run before super.onStop.
        container.organizer.suspendTimerForBackground()
        container.organizer.saveActiveSession()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one, not the original
        // launch intent.
        setIntent(intent)
        deliver(intent)
    }

    /**
     * Hands a VIEW intent's link, or else a tapped push notification's link, to the link router.
     */
    private fun deliver(intent: Intent?) {
        intent ?: return
        // Only a VIEW intent's data is used; a VIEW intent with no data still falls through to the
        // push notification check.
        val uri = if (intent.action == Intent.ACTION_VIEW) intent.dataString else null
        // If neither a VIEW link nor a tapped push link is present, nothing is delivered.
        val url = uri ?: OnePadelPushNotifications.tappedLink(intent) ?: return
        container.links.open(url)
    }
}
