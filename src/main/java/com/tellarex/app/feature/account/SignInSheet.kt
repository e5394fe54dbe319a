/*
 * Builds the account sign-in screen in Compose, as a sheet that wraps a reusable panel. The panel
 * gets a SignInViewModel built from the app container, collects its state and auth flows, and
 * shows one of three things: the sign-in confirmation, the signed-in step, or the step of the
 * current AuthFlow. It starts the model once, opens any URLs the model emits through the auth page
 * opener, and after a completed sign-in waits CONFIRMATION_MILLIS, acknowledges the completion and
 * calls the close callback. The header's title and optional subtitle follow the purpose, and a
 * note appears when the model is not configured.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.platform.account.rememberAuthPageOpener
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.text
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.auth.AuthFlow
import kotlinx.coroutines.delay

// How long the signed-in confirmation stays visible before the panel closes.
private const val CONFIRMATION_MILLIS = 1200L

/**
 * Account sign-in, presented as a sheet. [purpose] picks the header's wording; [asksName] keeps the
 * panel open after sign-in while a name is still needed.
 */
@Composable
fun SignInSheet(
    onDismiss: () -> Unit,
    purpose: SignInPurpose? = null,
    asksName: Boolean = true,
) {
    // onDismiss also becomes the panel's onClose, so the sheet gets a close button and is
    // dismissed by the automatic close after sign-in.
    OnePadelSheet(onDismiss = onDismiss) {
        SignInPanel(
            onClose = onDismiss,
            purpose = purpose,
            asksName = asksName,
        )
    }
}

/**
 * The sign-in panel itself, without its sheet. The header shows a close button only when [onClose]
 * is given.
 */
@Composable
fun SignInPanel(
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
    purpose: SignInPurpose? = null,
    asksName: Boolean = true,
) {
    val container = rememberAppContainer()
    // The initializer runs only when no SignInViewModel exists yet for the current
    // ViewModelStoreOwner, so the container is read only when the model is first created.
    val model = viewModel(
        initializer = {
            SignInViewModel(container)
        },
    )
    // Both flows are collected only while the lifecycle is at least STARTED; when not started, the
    // last collected values are kept.
    val state by model.state.collectAsStateWithLifecycle()
    val auth by model.auth.collectAsStateWithLifecycle()

    // Keying on the model runs start once per model instance rather than on every recomposition;
    // it runs again only if the panel leaves the composition and comes back.
    LaunchedEffect(model) { model.start() }

    // Pages the view model asks for are opened through the auth page opener.
    val openAuthPage = rememberAuthPageOpener()
    LaunchedEffect(model) { model.urlsToOpen.collect { openAuthPage(it) } }

    // After a completed sign-in the confirmation is shown briefly, then the panel closes — unless a
    // name is still to be asked for.
    val closeAfterConfirmation = state.justCompletedSignIn && !state.isLoading && (!asksName || !state.needsName)
    // Keyed on the flag itself, so if it turns false during the delay the coroutine is cancelled,
    // and neither the acknowledgement nor the close happens.
    LaunchedEffect(closeAfterConfirmation) {
        if (closeAfterConfirmation) {
            delay(CONFIRMATION_MILLIS)
            // This is called even when onClose is null, so an embedded panel without a close
            // callback still acknowledges the sign-in and stays on screen.
            model.acknowledgeSignInCompletion()
            onClose?.invoke()
        }
    }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = OnePadelLayout.pageMargin)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Header(onClose = onClose, purpose = purpose)
        if (!model.isConfigured) NotConfiguredNote()

        // The confirmation is checked before isAuthenticated, so it takes priority over the
        // signed-in step for as long as justCompletedSignIn is set.
        if (state.justCompletedSignIn) {
            SignedInConfirmation(
                model = model,
                state = state,
                provider = auth.provider,
                viaWhatsApp = auth.signedInViaWhatsApp,
                asksName = asksName,
            )
        } else if (auth.isAuthenticated) {
            SignedInStep(model = model, provider = auth.provider, viaWhatsApp = auth.signedInViaWhatsApp)
        } else {
            when (state.step) {
                AuthFlow.Step.PROVIDERS -> ProvidersStep(model = model, state = state)
                AuthFlow.Step.EMAIL_ENTRY -> EmailStep(model = model, state = state)
                AuthFlow.Step.CODE_REQUEST -> CodeRequestStep(model = model, state = state)
                AuthFlow.Step.SIGN_UP -> SignUpStep(model = model, state = state)
                AuthFlow.Step.CODE_ENTRY -> CodeStep(vm = model, state = state)
                AuthFlow.Step.NEW_PASSWORD -> NewPasswordStep(vm = model, state = state)
                AuthFlow.Step.WHATSAPP -> WhatsAppStep(vm = model)
            }
        }
        // The error caption sits below whichever branch was chosen, so errors show on every step.
        state.error?.let { AccountCaption(it.text()) }
    }
}

@Composable
private fun Header(
    onClose: (() -> Unit)?,
    purpose: SignInPurpose?,
) {
    val colors = OnePadelTheme.colors
    // Without a purpose the header is plain sign-in, with no subtitle.
    val title = when (purpose) {
        null -> stringResource(R.string.common_sign_in)
        SignInPurpose.CREATE -> stringResource(R.string.welcome_create)
        SignInPurpose.SIGN_IN -> stringResource(R.string.welcome_sheet_sign_in_title)
    }
    val subtitle = when (purpose) {
        null -> null
        SignInPurpose.CREATE -> stringResource(R.string.welcome_sheet_create_subtitle)
        SignInPurpose.SIGN_IN -> stringResource(R.string.welcome_sheet_sign_in_subtitle)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The weight lets the title column take all width the close button leaves, so long titles
        // wrap instead of pushing the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The heading semantics let accessibility services announce the title as a heading;
            // the test tag is the title's handle in UI tests.
            Text(
                text = title,
                modifier = Modifier
                    .semantics { heading() }
                    .testTag("signIn.title"),
                color = colors.headers.title,
                style = MaterialTheme.typography.headlineSmall,
            )
            subtitle?.let { subtitle ->
                Text(
                    text = subtitle,
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The close button appears only when a callback is given; otherwise the title column fills
        // the whole row.
        if (onClose != null) {
            OnePadelLinkButton(
                text = stringResource(R.string.common_close),
                onClick = onClose,
                modifier = Modifier.testTag("signIn.close"),
            )
        }
    }
}

@Composable
private fun NotConfiguredNote() {
    val colors = OnePadelTheme.colors
    // The note fills the width on the grouped surface colour, clipped to the control shape, with
    // 12dp of inner padding.
    Text(
        text = stringResource(R.string.account_not_configured_note),
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaces.grouped, OnePadelLayout.controlShape)
            .padding(12.dp),
        color = colors.content.secondary,
        style = MaterialTheme.typography.bodySmall,
    )
}
