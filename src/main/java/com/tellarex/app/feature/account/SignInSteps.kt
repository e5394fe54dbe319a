/*
 * Draws the Compose screens for each sign-in step: provider choice, password sign-in, code
 * request, code entry, sign-up, new password, WhatsApp, and the signed-in confirmation with an
 * optional name prompt. Each public step takes a SignInViewModel and an AuthFlow.State snapshot.
 * It shows field values from that state and sends every edit and button press back through
 * view-model method references, so fields only change once the view model updates the state. The
 * step buttons read state.isLoading to show a spinner, and most secondary links are disabled while
 * it is set. Private helpers give the steps one title style, one email field and one back link,
 * each with its own test tag.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.auth.AuthFlow
import com.tellarex.core.auth.AuthProvider
import com.tellarex.core.auth.WhatsAppSignInFlow

/** The sign-in providers: Google, Facebook, WhatsApp, email. */
@Composable
fun ProvidersStep(model: SignInViewModel, state: AuthFlow.State) {
    // Collected with lifecycle awareness, so the WhatsApp button appears or disappears as soon as
    // phoneEnabled changes.
    val whatsAppOn by model.phoneEnabled.collectAsStateWithLifecycle()
    // Names the brand whose sign-in is in flight, so that only that button spins while every
    // provider button is disabled.
    val pending by model.pending.collectAsStateWithLifecycle()
    // The composition's Context is handed to signIn under the name activity, unchanged.
    val activity = LocalContext.current

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Enabled and loading are split on purpose. For example, with isLoading true and pending
        // == Facebook, Google is disabled without a spinner and Facebook shows one.
        ProviderButton(
            brand = ProviderBrand.Google,
            label = stringResource(R.string.account_continue_google),
            enabled = !state.isLoading,
            loading = state.isLoading && pending == ProviderBrand.Google,
            onClick = {
                model.signIn(AuthProvider.GOOGLE, ProviderBrand.Google, activity)
            },
            testTag = "signIn.google",
        )
        // Follows the same loading rule as Google, keyed on ProviderBrand.Facebook.
        ProviderButton(
            brand = ProviderBrand.Facebook,
            label = stringResource(R.string.account_continue_facebook),
            enabled = !state.isLoading,
            loading = state.isLoading && pending == ProviderBrand.Facebook,
            onClick = {
                model.signIn(AuthProvider.FACEBOOK, ProviderBrand.Facebook, activity)
            },
            testTag = "signIn.facebook",
        )
        // Shown only while the phone channel is enabled.
        if (whatsAppOn) {
            // This button calls chooseWhatsApp instead of signIn, so it never sets pending and its
            // loading flag is fixed at false. It is still disabled while another sign-in runs.
            ProviderButton(
                brand = ProviderBrand.WhatsApp,
                label = stringResource(R.string.account_wa_continue),
                enabled = !state.isLoading,
                loading = false,
                onClick = model::chooseWhatsApp,
                testTag = "signIn.whatsapp",
            )
        }
        // Calls chooseManual instead of signIn, so like WhatsApp it never spins but is disabled
        // during loading.
        ProviderButton(
            brand = ProviderBrand.Email,
            label = stringResource(R.string.account_continue_email),
            enabled = !state.isLoading,
            loading = false,
            onClick = model::chooseManual,
            testTag = "signIn.manual",
        )
        // The notice sits last in the column, under all the provider buttons.
        TermsNotice()
    }
}

/** Links the terms notice to the terms-of-use and privacy pages. */
@Composable
private fun TermsNotice() {
    // Theme colors are read once and used for both the link style and the body text.
    val colors = OnePadelTheme.colors
    val terms = stringResource(R.string.account_terms_of_use)
    val privacy = stringResource(R.string.account_privacy_policy)
    // full is the localized sentence with both labels already inserted, so the link positions have
    // to be found by searching it.
    val full = stringResource(R.string.account_terms, terms, privacy)
    // Both links share one style: the theme link color, underlined.
    val linkStyles = TextLinkStyles(
        style = SpanStyle(color = colors.content.link, textDecoration = TextDecoration.Underline),
    )
    // Builds the text in one pass: each plain gap is appended, then each linked label, then the
    // remaining tail.
    val annotated = buildAnnotatedString {
        // Sorting by position lets a translation put privacy before terms. For example, if privacy
        // sits at index 10 and terms at 40, privacy is linked first. A label that is missing gets
        // -1 and sorts to the front.
        val segments = listOf(terms to TERMS_URL, privacy to PRIVACY_URL).sortedBy { full.indexOf(it.first) }
        // cursor marks the first character of full that has not yet been appended.
        var cursor = 0
        segments.forEach { (label, url) ->
            val start = full.indexOf(label)
            // Skips a missing label (start -1 is below cursor 0) or one found inside text already
            // appended. That text then stays plain and is never appended twice.
            if (start < cursor) return@forEach
            // Appends the plain text between the previous link and this label.
            append(full.substring(cursor, start))
            // indexOf finds the first occurrence, so if the label's words also appear earlier in
            // the sentence, the link lands there.
            withLink(LinkAnnotation.Url(url, linkStyles)) { append(label) }
            // Moves past the label. For example, privacy at 10 with length 7 sets cursor to 17.
            cursor = start + label.length
        }
        // Appends whatever follows the last link. If both labels were skipped, this is the whole
        // sentence with no links.
        append(full.substring(cursor))
    }
    Text(
        annotated,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).testTag("signIn.terms"),
        color = colors.content.secondary,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}

/** A step title, marked as a heading for accessibility. */
@Composable
private fun StepTitle(text: String, tag: String) {
    // The heading semantics let screen-reader users jump between step titles, and tag gives each
    // step's title its own test tag.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().semantics { heading() }.testTag(tag),
        color = OnePadelTheme.colors.headers.title,
        style = MaterialTheme.typography.titleMedium,
    )
}

/** The email field shared by the code-request, email and sign-up steps. */
@Composable
private fun EmailField(model: SignInViewModel, state: AuthFlow.State, imeAction: ImeAction = ImeAction.Next) {
    // The field shows state.emailInput and sends each edit to setEmail. The email keyboard, with
    // capitalization and autocorrect off, keeps the address as typed. The default Next moves focus
    // to the following field.
    AccountTextField(
        value = state.emailInput,
        onValueChange = model::setEmail,
        placeholder = stringResource(R.string.account_email_label),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = imeAction,
        ),
        testTag = "signIn.email",
    )
}

/** A password field with a show/hide toggle. */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    onGo: () -> Unit,
) {
    // Starts hidden. Because it uses remember rather than rememberSaveable, it returns to hidden
    // whenever the field leaves composition.
    var visible by remember { mutableStateOf(false) }
    // The Go key calls onGo, which each step points at its primary action. The toggle's tag is
    // built from the field's tag, for example signIn.password.toggle.
    AccountTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(onGo = { onGo() }),
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailing = {
            IconButton(
                onClick = { visible = !visible },
                modifier = Modifier.size(32.dp).testTag("$testTag.toggle"),
            ) {
                // The description names the action a tap performs: hide while the password is
                // visible, show while it is masked.
                val description = stringResource(
                    if (visible) R.string.account_password_hide else R.string.account_password_show,
                )
                // The icon follows the same rule: the crossed-out eye while visible, the open eye
                // while masked.
                Icon(
                    if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = description,
                    modifier = Modifier.size(20.dp),
                    tint = OnePadelTheme.colors.details.icon,
                )
            }
        },
        testTag = testTag,
    )
}

/** Email step for the no-password code flow: request a one-time code. */
@Composable
fun CodeRequestStep(model: SignInViewModel, state: AuthFlow.State) {
    // The column is start-aligned, so a child that must be centered has to align itself.
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Title and lead text explain the one-time-code request above the two input fields.
        StepTitle(stringResource(R.string.account_code_request_title), "signIn.codeRequestTitle")
        Text(
            stringResource(R.string.account_code_request_lead),
            color = OnePadelTheme.colors.content.secondary,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Uses the default Next action, so the keyboard moves from email to the phone field.
        EmailField(model, state)
        // The phone number goes to setPhone. The Go key calls sendCode, the same action as the
        // button below.
        AccountTextField(
            value = state.phoneInput,
            onValueChange = model::setPhone,
            placeholder = stringResource(R.string.account_phone_placeholder),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { model.sendCode() }),
            testTag = "signIn.phone",
        )

        // The spinner follows state.isLoading, and a tap calls sendCode.
        OnePadelPrimaryButton(
            text = stringResource(R.string.account_send_code),
            icon = Icons.AutoMirrored.Rounded.Send,
            loading = state.isLoading,
            onClick = model::sendCode,
            modifier = Modifier.testTag("signIn.sendCode"),
        )

        // Centered by its own align modifier, because the parent column is start-aligned.
        BackButton(model, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/** Email step for the password flow: email + password, then sign in. */
@Composable
fun EmailStep(model: SignInViewModel, state: AuthFlow.State) {
    // The same column layout as the code-request step. The nested column below centers the
    // secondary actions.
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Gives this step its own title test tag.
        StepTitle(stringResource(R.string.account_email_title), "signIn.emailTitle")
        // Passes Next explicitly, matching the default, so the keyboard moves on to the password
        // field.
        EmailField(model, state, imeAction = ImeAction.Next)
        // Go on the password keyboard submits signInWithPassword, the same as the primary button.
        PasswordField(
            value = state.passwordInput,
            onValueChange = model::setPassword,
            placeholder = stringResource(R.string.account_password),
            testTag = "signIn.password",
            onGo = model::signInWithPassword,
        )

        // The primary password submit. It spins while state.isLoading is set.
        OnePadelPrimaryButton(
            text = stringResource(R.string.account_password_sign_in),
            icon = Icons.AutoMirrored.Rounded.Login,
            loading = state.isLoading,
            onClick = model::signInWithPassword,
            modifier = Modifier.testTag("signIn.submitPassword"),
        )

        // The code option is a secondary button when emphasized, a quiet link otherwise.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both branches share one text, tag and chooseCodeSignIn action. Only the link form
            // receives enabled = !isLoading; the secondary button is given no enabled argument.
            if (state.emphasizesCodeOption) {
                // The emphasized form, shown when the state sets emphasizesCodeOption.
                OnePadelSecondaryButton(
                    text = stringResource(R.string.account_or_get_code),
                    onClick = model::chooseCodeSignIn,
                    modifier = Modifier.testTag("signIn.orCode"),
                )
            } else {
                // The quiet form, disabled while a request is loading.
                OnePadelLinkButton(
                    text = stringResource(R.string.account_or_get_code),
                    enabled = !state.isLoading,
                    onClick = model::chooseCodeSignIn,
                    modifier = Modifier.testTag("signIn.orCode"),
                )
            }
            // Calls forgotPassword and is disabled during loading.
            OnePadelLinkButton(
                text = stringResource(R.string.account_forgot_password),
                enabled = !state.isLoading,
                onClick = model::forgotPassword,
                modifier = Modifier.testTag("signIn.forgot"),
            )
            // Calls chooseSignUp and reuses the welcome_create label that the sign-up step's
            // submit button also shows.
            OnePadelLinkButton(
                text = stringResource(R.string.welcome_create),
                enabled = !state.isLoading,
                onClick = model::chooseSignUp,
                modifier = Modifier.testTag("signIn.signUp"),
            )

            // This column already centers its children, so no align modifier is passed.
            BackButton(model)
        }
    }
}

/** Email + password registration step. */
@Composable
fun SignUpStep(model: SignInViewModel, state: AuthFlow.State) {
    // The sign-up form: email, password, hint, submit, back.
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Gives this step its own title test tag.
        StepTitle(stringResource(R.string.account_sign_up_title), "signIn.signUpTitle")
        // The default Next action moves from email to the password field.
        EmailField(model, state)
        // Shares the signIn.password tag with the password sign-in step. Here Go calls signUp.
        PasswordField(
            value = state.passwordInput,
            onValueChange = model::setPassword,
            placeholder = stringResource(R.string.account_password),
            testTag = "signIn.password",
            onGo = model::signUp,
        )
        // The password hint sits under the field. The same resource appears in the new-password
        // step.
        Text(
            stringResource(R.string.account_password_hint),
            color = OnePadelTheme.colors.content.secondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // The submit calls signUp and spins while loading.
        OnePadelPrimaryButton(
            text = stringResource(R.string.welcome_create),
            icon = Icons.AutoMirrored.Rounded.Send,
            loading = state.isLoading,
            onClick = model::signUp,
            modifier = Modifier.testTag("signIn.submitSignUp"),
        )

        // Centered by its own align modifier, because the parent column is start-aligned.
        BackButton(model, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/** Enter the one-time code sent to the user. */
@Composable
fun CodeStep(vm: SignInViewModel, state: AuthFlow.State) {
    // Intro text, an optional hint, the code field, then verify and back.
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Inserts the trimmed email, so stray spaces the user typed do not show in the sentence.
        Text(
            stringResource(R.string.account_code_sent, state.emailInput.trim()),
            modifier = Modifier.fillMaxWidth().testTag("signIn.codeIntro"),
            color = OnePadelTheme.colors.content.secondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )

        // Sign-up codes get an extra hint.
        if (state.codePurpose == AuthFlow.CodePurpose.SIGN_UP) {
            // Shown only when codePurpose is SIGN_UP. Codes for any other purpose show just the
            // intro.
            Text(
                stringResource(R.string.account_code_existing_hint),
                modifier = Modifier.fillMaxWidth().testTag("signIn.codeExistingHint"),
                color = OnePadelTheme.colors.content.secondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }

        // NumberPassword brings up a numeric keypad. No visual transformation or IME action is
        // set, so digits stay visible and only the button submits.
        AccountTextField(
            value = state.codeInput,
            onValueChange = vm::setCode,
            placeholder = stringResource(R.string.account_code_placeholder),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            testTag = "signIn.code",
        )

        // Calls verifyCode. This is the only way to submit the code on this step.
        OnePadelPrimaryButton(
            text = stringResource(R.string.account_verify),
            icon = Icons.Rounded.CheckCircle,
            loading = state.isLoading,
            onClick = vm::verifyCode,
            modifier = Modifier.testTag("signIn.verify"),
        )

        // Centered by its own align modifier.
        BackButton(vm, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/** Type a new password, then save it. */
@Composable
fun NewPasswordStep(vm: SignInViewModel, state: AuthFlow.State) {
    // The same column layout as the other form steps.
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Gives this step its own title test tag.
        StepTitle(stringResource(R.string.account_new_password_title), "signIn.newPasswordTitle")

        // Uses a tag distinct from signIn.password. Go calls saveNewPassword, the same as the
        // button.
        PasswordField(
            value = state.passwordInput,
            onValueChange = vm::setPassword,
            placeholder = stringResource(R.string.account_password),
            testTag = "signIn.newPassword",
            onGo = vm::saveNewPassword,
        )
        // Shows the same password hint as the sign-up step.
        Text(
            stringResource(R.string.account_password_hint),
            color = OnePadelTheme.colors.content.secondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // Saves the new password and spins while loading.
        OnePadelPrimaryButton(
            text = stringResource(R.string.account_save),
            icon = Icons.Rounded.Check,
            loading = state.isLoading,
            onClick = vm::saveNewPassword,
            modifier = Modifier.testTag("signIn.saveNewPassword"),
        )

        // Centered by its own align modifier.
        BackButton(vm, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/** The WhatsApp branch embeds its own flow panel. */
@Composable
fun WhatsAppStep(vm: SignInViewModel) {
    // whatsApp holds the current flow object. If the view model swaps in a new one, the collection
    // of state below restarts on the new flow.
    val flow by vm.whatsApp.collectAsStateWithLifecycle()
    // Reads the nested state of whichever flow is current, so stage always belongs to that same
    // flow.
    val flowState by flow.state.collectAsStateWithLifecycle()
    // Only the stage is read here; the panel renders the rest.
    val stage = flowState.stage

    // The panel comes first, then an optional back link.
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The panel receives the view model's appScope as its coroutine scope, not a scope tied to
        // this composition.
        WhatsAppFlowPanel(
            flow = flow,
            intro = stringResource(R.string.account_wa_sign_in_intro),
            scope = vm.appScope,
        )

        // The back link appears only at ENTER_PHONE and SENDING. No other stage shows it.
        if (stage == WhatsAppSignInFlow.Stage.ENTER_PHONE ||
            stage == WhatsAppSignInFlow.Stage.SENDING
        ) {
            // Centered by its own align modifier.
            BackButton(vm, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/** A link that leaves the current step; [modifier] places it. */
@Composable
private fun BackButton(model: SignInViewModel, modifier: Modifier = Modifier) {
    // Unlike the other links, this one has no enabled flag. It shares the signIn.back tag on every
    // step.
    OnePadelLinkButton(
        text = stringResource(R.string.account_auth_back),
        onClick = model::back,
        modifier = modifier.testTag("signIn.back"),
    )
}

/** Signed in: the confirmation mark, the provider label and a sign-out action. */
@Composable
fun SignedInStep(model: SignInViewModel, provider: AuthProvider?, viaWhatsApp: Boolean) {
    // Everything here is centered across the full width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A decorative mark with no content description; the label below carries the meaning.
        Icon(
            Icons.Rounded.Verified,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = OnePadelTheme.colors.states.confirmed,
        )
        // Renders nothing if provider is null.
        SignedInLabel(provider, viaWhatsApp)
        // Calls signOut and is never disabled here.
        OnePadelSecondaryButton(
            text = stringResource(R.string.account_sign_out),
            onClick = model::signOut,
        )
    }
}

/**
 * Signed in: the confirmation plus, when [asksName] is set and the state still
 * needs a name, the name prompt.
 */
@Composable
fun SignedInConfirmation(
    model: SignInViewModel,
    state: AuthFlow.State,
    provider: AuthProvider?,
    viaWhatsApp: Boolean,
    asksName: Boolean,
) {
    // The confirmation first, then the optional name prompt below it.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Mark and label are merged into one accessibility node.
        Column(
            modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A decorative icon inside the merged node, so screen readers read only the label.
            Icon(
                Icons.Rounded.Verified,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = OnePadelTheme.colors.states.confirmed,
            )
            // The text that gives the merged node its spoken content.
            SignedInLabel(provider, viaWhatsApp)
        }

        // Both conditions are required. For example, asksName true with needsName false shows only
        // the confirmation.
        if (asksName && state.needsName) NameStep(model, state)
    }
}

/** "Signed in via …", centered in the title color. */
@Composable
private fun SignedInLabel(provider: AuthProvider?, viaWhatsApp: Boolean) {
    // With a null provider nothing is drawn, even when viaWhatsApp is true.
    provider ?: return
    // WhatsApp sign-ins use their own sentence. Every other sign-in names the provider through a
    // formatted string.
    val text = if (viaWhatsApp) {
        // Via WhatsApp, no provider is named.
        stringResource(R.string.account_wa_signed_in_via)
    } else {
        // Google, Facebook and email map to string resources.
        val label = when (provider) {
            AuthProvider.GOOGLE -> stringResource(R.string.account_provider_google)
            AuthProvider.FACEBOOK -> stringResource(R.string.account_provider_facebook)
            AuthProvider.MANUAL -> stringResource(R.string.account_provider_email)
            // Apple uses the provider's displayName directly instead of a string resource.
            AuthProvider.APPLE -> provider.displayName
        }
        // Inserts the chosen label into the shared signed-in sentence.
        stringResource(R.string.account_signed_in_via, label)
    }
    Text(
        text,
        color = OnePadelTheme.colors.headers.title,
        style = MaterialTheme.typography.titleSmall,
        textAlign = TextAlign.Center,
    )
}

/** Asks for the user's name, then saves it. */
@Composable
private fun NameStep(model: SignInViewModel, state: AuthFlow.State) {
    // Theme colors are read once for both texts.
    val colors = OnePadelTheme.colors
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The prompt's title, styled like the step titles but without heading semantics.
        Text(
            stringResource(R.string.account_name_title),
            color = colors.headers.title,
            style = MaterialTheme.typography.titleMedium,
        )
        // The detail string takes another resource, common_term_many, as its format argument.
        Text(
            stringResource(R.string.account_name_detail, stringResource(R.string.common_term_many)),
            color = colors.content.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Word capitalization suits names. Done calls saveName, the same as the button.
        AccountTextField(
            value = state.nameInput,
            onValueChange = model::setName,
            placeholder = stringResource(R.string.account_name_field),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { model.saveName() }),
            testTag = "signIn.name",
        )
        // Saves the name and spins while loading.
        OnePadelPrimaryButton(
            text = stringResource(R.string.account_save),
            icon = Icons.Rounded.Check,
            loading = state.isLoading,
            onClick = model::saveName,
            modifier = Modifier.testTag("signIn.saveName"),
        )
    }
}

/**
 * The link targets that TermsNotice pairs with the terms and privacy labels. They are passed to
 * LinkAnnotation.Url unchanged.
 */
private const val TERMS_URL = "https://club.example/terminos/"
private const val PRIVACY_URL = "https://club.example/privacidad/"
