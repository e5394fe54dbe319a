package com.tellarex.app.feature.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.feature.account.SignInPurpose
import com.tellarex.app.feature.account.SignInSheet
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.shell.OnePadelEntry
import com.tellarex.app.ui.shell.OnePadelWelcomeStep
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.welcome.OnePadelWelcomeLink

/**
 * The welcome surface that greets a visitor: with no invitation it shows the glance and the
 * create/sign-in entry points; when the link carried an invitation it shows that invitation
 * instead, with the same entry points. A failed link ([OnePadelWelcomeLink.Failed]) still shows
 * the glance with the entry points. It also hosts the sign-in sheet and the profile-setup step.
 *
 * "Sign in" and "create an account" open the same sheet, only with a different purpose.
 *
 * @param welcome the UI presentation model for this moment.
 * @param onOpenSignIn present the sign-in sheet (both "create" and "sign in" paths).
 * @param onSignInClosed called when the sign-in sheet closes.
 * @param onProfileDone called when the profile-setup step finishes.
 */

@Composable
fun WelcomeScreen(
    welcome: OnePadelEntry.Welcome,
    onOpenSignIn: () -> Unit,
    onSignInClosed: () -> Unit,
    onProfileDone: () -> Unit,
) {
    val container = rememberAppContainer()
    // The initializer runs only when no WelcomeViewModel exists yet for this owner.
    val viewModel: WelcomeViewModel = viewModel(
        initializer = { WelcomeViewModel(container) },
    )
    val link by viewModel.link.collectAsStateWithLifecycle()
    // The purpose the sign-in sheet opens with.
    var pendingPurpose by rememberSaveable { mutableStateOf(SignInPurpose.CREATE) }

    // Keyed on the invitation token, so the link loads once per token and not on every
    // recomposition. A new token starts a fresh load and cancels the one still running.
    LaunchedEffect(welcome.invitation) {
        viewModel.load(welcome.invitation)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OnePadelTheme.colors.surfaces.background)
            .semantics { testTagsAsResourceId = true }
            .testTag("welcome"),
        contentAlignment = Alignment.TopStart,
    ) {
        when (welcome.step) {
            // Profile setup replaces the whole surface, so the sign-in sheet is never shown here.
            OnePadelWelcomeStep.PROFILE_SETUP -> {
                ProfileSetupScreen(onDone = onProfileDone)
            }
            else -> {
                // Keyed on onOpenSignIn, so the entry-point lambdas stay the same across
                // recompositions and change only when the callback does.
                val openSignIn = remember(onOpenSignIn) {
                    { purpose: SignInPurpose ->
                        pendingPurpose = purpose
                        // The purpose is stored before the sheet is requested. The sheet reads
                        // pendingPurpose when the step becomes SIGN_IN, so it opens with the
                        // purpose just chosen.
                        onOpenSignIn()
                    }
                }
                val onCreate = remember(openSignIn) { { openSignIn(SignInPurpose.CREATE) } }
                val onSignIn = remember(openSignIn) { { openSignIn(SignInPurpose.SIGN_IN) } }
                // The state value is read once into a local, so the `is` check can smart-cast it.
                when (val current = link) {
                    is OnePadelWelcomeLink.Invitation -> {
                        WelcomeInvitation(
                            invitation = current,
                            onCreate = onCreate,
                            onSignIn = onSignIn,
                        )
                    }
                    // A failed link falls back to the glance. linkFailed lets the glance tell this
                    // case apart from having no link.
                    OnePadelWelcomeLink.None,
                    OnePadelWelcomeLink.Failed,
                    -> {
                        WelcomeGlance(
                            linkFailed = current == OnePadelWelcomeLink.Failed,
                            onCreate = onCreate,
                            onSignIn = onSignIn,
                        )
                    }
                }
                // The sign-in sheet is shown over the welcome surface.
                if (welcome.step == OnePadelWelcomeStep.SIGN_IN) {
                    SignInSheet(
                        onDismiss = onSignInClosed,
                        purpose = pendingPurpose,
                        false,
                    )
                }
            }
        }
    }
}
