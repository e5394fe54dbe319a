/*
 * Renders a phone-number verification flow whose state lives entirely in a WhatsAppSignInFlow. The
 * public panel collects the flow's state and picks a step view by stage. Each step reads fields
 * from that state and sends user input back to flow methods, launching submit, verify, resend and
 * code updates on the caller's scope. The composables keep only a dropdown-open flag and a ticking
 * clock of their own. Any issue message shows below whichever step is active.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tellarex.app.R
import com.tellarex.app.ui.text
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.auth.WhatsAppLoginKind
import com.tellarex.core.auth.WhatsAppSignInFlow
import com.tellarex.core.backend.OnePadelPhoneNumber

import java.time.Instant

import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The reusable WhatsApp code-verification flow panel. It drives a [WhatsAppSignInFlow]: collect a phone number,
 * send a one-time code over WhatsApp, verify it, and report the outcome.
 */
@Composable
fun WhatsAppFlowPanel(
    flow: WhatsAppSignInFlow,
    intro: String,
    scope: CoroutineScope,
    modifier: Modifier = Modifier,
) {
    // The state is collected only while the lifecycle is at least STARTED, and every stage change
    // recomposes the panel.
    val state by flow.state.collectAsStateWithLifecycle()
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // SENDING keeps the phone step on screen with a locked field and a loading button, and
        // VERIFYING does the same for the code step, so the view swaps only once the flow reaches
        // the next input stage.
        when (state.stage) {
            WhatsAppSignInFlow.Stage.ENTER_PHONE,
            WhatsAppSignInFlow.Stage.SENDING,
            -> PhoneStep(flow, state, intro, scope)
            WhatsAppSignInFlow.Stage.ENTER_CODE,
            WhatsAppSignInFlow.Stage.VERIFYING,
            -> CodeStep(flow, state, scope)
            WhatsAppSignInFlow.Stage.DONE -> DoneStep(flow.kind, state)
        }
        // This appears under every stage, DONE included; a null issue gives isNotice false, so the
        // caption takes its non-notice style.
        state.issueMessage?.let { message ->
            AccountCaption(message.text(), Modifier.testTag("whatsapp.issue"), isNotice = state.issue?.isNotice == true)
        }
    }
}

@Composable
private fun PhoneStep(
    flow: WhatsAppSignInFlow,
    state: WhatsAppSignInFlow.State,
    intro: String,
    scope: CoroutineScope,
) {
    val colors = OnePadelTheme.colors
    Text(intro, style = MaterialTheme.typography.bodyMedium, color = colors.content.secondary)
    Text(
        stringResource(R.string.account_wa_phone_label),
        style = MaterialTheme.typography.labelMedium,
        color = colors.content.secondary,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CountryPicker(state.region, onSelect = flow::setRegion)
        // The number can be edited only in ENTER_PHONE, so it stays fixed while SENDING is in
        // progress.
        AccountTextField(
            value = state.nationalNumber,
            onValueChange = { flow.setNationalNumber(it) },
            placeholder = phonePlaceholder(state.region.id),
            testTag = "whatsapp.phone",
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            enabled = state.stage == WhatsAppSignInFlow.Stage.ENTER_PHONE,
        )
    }
    // Both the label and the spinner depend on SENDING, while enabled comes from the flow's own
    // canSubmit. The submit coroutine runs on the caller's scope, so cancelling that scope cancels
    // the request.
    OnePadelPrimaryButton(
        text = stringResource(
            if (state.stage == WhatsAppSignInFlow.Stage.SENDING) R.string.account_wa_sending else R.string.account_wa_send_code,
        ),
        onClick = { scope.launch { flow.submit() } },
        modifier = Modifier.testTag("whatsapp.send"),
        enabled = state.canSubmit,
        icon = Icons.AutoMirrored.Rounded.Send,
        loading = state.stage == WhatsAppSignInFlow.Stage.SENDING,
    )
}

/**
 * Only "MX" and "ES" have their own placeholder strings; any other id, such as "FR", falls back to
 * the shared one.
 */
@Composable
private fun phonePlaceholder(regionId: String): String = stringResource(
    when (regionId) {
        "MX" -> R.string.account_wa_phone_placeholder_mx
        "ES" -> R.string.account_wa_phone_placeholder_es
        else -> R.string.account_wa_phone_placeholder_other
    },
)

@Composable
private fun CountryPicker(region: OnePadelPhoneNumber.Region, onSelect: (OnePadelPhoneNumber.Region) -> Unit) {
    val colors = OnePadelTheme.colors
    // The open flag is local UI state that the flow never sees; dismissing the menu or picking a
    // region sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    // This formatted text becomes the chip's content description, so screen readers announce the
    // label, the localized region name and the dial code instead of the flag glyph.
    val description = stringResource(
        R.string.account_wa_country_value,
        stringResource(R.string.account_wa_country),
        region.name(),
        region.dialCode,
    )
    // The outer Box anchors the DropdownMenu to the chip's position.
    Box {
        Box(
            modifier = Modifier
                .defaultMinSize(minHeight = 48.dp)
                .background(colors.surfaces.grouped, OnePadelLayout.controlShape)
                .clickable(role = Role.DropdownList) { expanded = true }
                .padding(horizontal = 12.dp)
                .semantics { contentDescription = description }
                .testTag("whatsapp.country"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "${region.flag} +${region.dialCode}",
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                color = colors.headers.title,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Every entry of OnePadelPhoneNumber.regions is offered; picking one hands it to
            // onSelect and then closes the menu.
            OnePadelPhoneNumber.regions.forEach { r ->
                DropdownMenuItem(
                    text = { Text("${r.flag} ${r.name()} +${r.dialCode}") },
                    onClick = { onSelect(r); expanded = false },
                )
            }
        }
    }
}

@Composable
private fun CodeStep(flow: WhatsAppSignInFlow, state: WhatsAppSignInFlow.State, scope: CoroutineScope) {
    val colors = OnePadelTheme.colors
    // busy is true only in VERIFYING; it locks the code field and the change-number link and sets
    // the spinner on the verify button.
    val busy = state.stage == WhatsAppSignInFlow.Stage.VERIFYING
    Text(
        stringResource(R.string.account_wa_code_sent_title),
        style = MaterialTheme.typography.titleMedium,
        color = colors.headers.title,
    )
    // A null displayPhone becomes an empty string inside the sentence.
    Text(
        stringResource(R.string.account_wa_code_sent_body, state.displayPhone.orEmpty()),
        style = MaterialTheme.typography.bodyMedium,
        color = colors.content.secondary,
    )
    // Each keystroke launches updateCode. The field shows state.code, so typed text appears only
    // once the flow writes it back to the state.
    AccountTextField(
        value = state.code,
        onValueChange = { scope.launch { flow.updateCode(it) } },
        placeholder = stringResource(R.string.account_wa_code_label),
        testTag = "whatsapp.code",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        textStyle = MaterialTheme.typography.titleLarge.tabular(),
        enabled = !busy,
    )
    OnePadelPrimaryButton(
        text = stringResource(
            when {
                busy -> R.string.account_wa_verifying
                // Without busy, ADD_PHONE gets the confirm label and every other kind gets the
                // sign-in label.
                flow.kind == WhatsAppLoginKind.ADD_PHONE -> R.string.account_wa_verify_confirm
                else -> R.string.account_wa_verify_sign_in
            },
        ),
        onClick = { scope.launch { flow.verify() } },
        modifier = Modifier.testTag("whatsapp.verify"),
        enabled = state.canVerify,
        icon = Icons.Rounded.CheckCircle,
        loading = busy,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ResendButton(flow, scope)
        // reset is called directly rather than launched, and it is disabled while a verification
        // is running.
        OnePadelLinkButton(
            text = stringResource(R.string.account_wa_change_number),
            onClick = flow::reset,
            modifier = Modifier.testTag("whatsapp.changeNumber"),
            enabled = !busy,
        )
    }
}

/** The resend control with a once-per-second countdown. */
@Composable
private fun ResendButton(flow: WhatsAppSignInFlow, scope: CoroutineScope) {
    // The clock ticks once per second only while this button is in composition, and the loop is
    // cancelled when it leaves, for example when the stage moves to DONE. Each tick recomposes the
    // button, so the countdown and the enabled state are computed again.
    val now by produceState(Instant.now()) {
        while (true) {
            value = Instant.now()
            delay(1_000)
        }
    }
    // For example, if the flow returns 5, the label shows the countdown with 5, then 4 one tick
    // later; once it reaches 0 the plain resend label appears. Whether the button is enabled comes
    // from canResend, not from this value.
    val remaining = flow.resendSecondsLeft(now)
    OnePadelLinkButton(
        text = if (remaining > 0) stringResource(R.string.account_wa_resend_in, remaining) else stringResource(R.string.account_wa_resend),
        onClick = { scope.launch { flow.resend() } },
        modifier = Modifier.testTag("whatsapp.resend"),
        enabled = flow.canResend(now),
    )
}

@Composable
private fun DoneStep(kind: WhatsAppLoginKind, state: WhatsAppSignInFlow.State) {
    val colors = OnePadelTheme.colors
    // Only ADD_PHONE shows the formatted added number, and a null addedPhone leaves an empty
    // string in the message.
    val message = if (kind == WhatsAppLoginKind.ADD_PHONE) {
        stringResource(R.string.account_wa_phone_added, state.addedPhone?.let(OnePadelPhoneNumber::display).orEmpty())
    } else {
        stringResource(R.string.account_wa_signed_in_done)
    }
    // Merging descendants makes screen readers read the icon and the text as one item; the icon
    // has no description, so only the message is spoken.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .testTag("whatsapp.done"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.Verified, null, Modifier.size(36.dp), tint = colors.states.confirmed)
        Text(
            message,
            style = MaterialTheme.typography.titleSmall,
            color = colors.headers.title,
            textAlign = TextAlign.Center,
        )
    }
}
