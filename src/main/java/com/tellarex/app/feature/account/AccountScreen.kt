/*
 * Builds the account editing screen. It connects an AccountViewModel to three pieces of UI: a
 * top-bar save action, an identity card for the photo, name and playing position, and an account
 * card for email, phone, password, sign-out and privacy. Edits flow up from the cards through
 * callbacks into the view model. The view model's form and profile state flow back down and drive
 * what each card shows. The one piece of local UI state is whether the password sheet is open.
 */
package com.tellarex.app.feature.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddIcCall
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelRow
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelSegmentedRow
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.auth.AuthProvider
import com.tellarex.core.backend.OnePadelPhoneNumber
import com.tellarex.core.profile.PadelPosition
import com.tellarex.core.profile.UserProfile

/**
 * Entry point for the screen. Navigation leaves only through onBack, through onDone after a
 * successful save, or through the privacy and add-phone callbacks, which default to doing nothing
 * when the caller omits them.
 */
@Composable
fun AccountScreen(onDone: () -> Unit, onBack: () -> Unit, onPrivacy: () -> Unit = {}, onAddPhone: () -> Unit = {}) {
    val container = rememberAppContainer()
    // The factory lambda runs only when the ViewModelStoreOwner has no AccountViewModel yet, so
    // the model and its form survive recomposition and configuration changes while reusing the
    // same app container.
    val model: AccountViewModel = viewModel {
        AccountViewModel(container)
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new emission recomposes this screen with the latest form or profile.
    val form by model.form.collectAsStateWithLifecycle()
    val profile by model.profile.collectAsStateWithLifecycle()

    // The flag is held with plain remember, so it is lost if the composition is recreated, for
    // example on a configuration change, and the sheet then starts closed.
    var showChangePassword by remember { mutableStateOf(false) }
    // The sheet is composed only while the flag is true. Its dismiss callback clears the flag,
    // which removes the sheet on the next recomposition.
    if (showChangePassword) {
        ChangePasswordSheet(
            hasPassword = model.hasPassword,
            onSave = model::changePassword,
            onDismiss = { showChangePassword = false },
        )
    }

    // The picker returns null when the user backs out without choosing. That case is ignored, so
    // the form keeps whatever photo edit it already had.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) model.photoPicked(uri)
    }

    // The save action is enabled only while form.canSave holds, and onDone runs only when save()
    // returns true, so a refused save keeps the user on this screen.
    OnePadelScreen(
        title = stringResource(R.string.common_account),
        onBack = onBack,
        actions = {
            TextButton(
                onClick = { if (model.save()) onDone() },
                modifier = Modifier.testTag("account.save"),
                enabled = form.canSave,
            ) {
                Text(
                    text = stringResource(R.string.account_save),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
    ) { padding ->
        OnePadelPage(padding = padding) {
            // While the profile has not loaded, the stored photo is treated as None. The
            // provider-photo flows are collected inline here rather than hoisted like form and
            // profile.
            IdentityCard(
                form = form,
                storedPhoto = profile?.photo ?: UserProfile.Photo.None,
                onName = model::setName,
                onPosition = model::setPosition,
                onPickPhoto = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onRemovePhoto = model::removePhoto,
                photoProvider = model.photoProvider.collectAsStateWithLifecycle().value,
                providerPhotoWorking = model.providerPhotoWorking.collectAsStateWithLifecycle().value,
                onUseProviderPhoto = model::useProviderPhoto,
            )
            // verifiedPhone() is a plain call, not a collected flow, so its value is read again
            // only when AccountScreen recomposes for some other reason.
            AccountCard(
                profile = profile,
                verifiedPhone = model.verifiedPhone(),
                phoneEnabled = model.phoneEnabled.collectAsStateWithLifecycle().value,
                hasPassword = model.hasPassword,
                onChangePassword = { showChangePassword = true },
                onSignOut = model::signOut,
                onPrivacy = onPrivacy,
                onAddPhone = onAddPhone,
            )
        }
    }
}

/**
 * Shows the pending photo edit layered over the stored photo, and forwards every edit unchanged to
 * the callbacks. It holds no state of its own.
 */
@Composable
private fun IdentityCard(
    form: AccountViewModel.Form,
    storedPhoto: UserProfile.Photo,
    onName: (String) -> Unit,
    onPosition: (PadelPosition?) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    photoProvider: com.tellarex.core.auth.AuthProvider? = null,
    providerPhotoWorking: Boolean = false,
    onUseProviderPhoto: (com.tellarex.core.auth.AuthProvider) -> Unit = {},
) {
    val colors = OnePadelTheme.colors
    // Resolves the photo to display from the edit. Replace shows the picked bytes as an Own photo
    // before anything is saved, Remove shows None, and Keep falls back to the stored photo.
    // Example: stored Own with edit Remove displays None.
    val displayPhoto = when (val edit = form.photo) {
        is UserProfile.PhotoEdit.Replace -> UserProfile.Photo.Own(edit.data)
        UserProfile.PhotoEdit.Remove -> UserProfile.Photo.None
        UserProfile.PhotoEdit.Keep -> storedPhoto
    }

    OnePadelCard {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The camera button is aligned to the avatar's bottom-end corner and pushed 4dp
                // further out, so it overlaps the 84dp avatar's edge. It offers a 36dp touch area
                // around a 28dp filled circle holding a 16dp icon.
                Box {
                    ProfileAvatar(name = form.name, photo = displayPhoto, size = 84.dp)
                    IconButton(
                        onClick = onPickPhoto,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(x = 4.dp, y = 4.dp)
                            .size(36.dp)
                            .testTag("account.photo"),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(colors.actions.fill, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.CameraAlt,
                                contentDescription = stringResource(R.string.account_photo_change),
                                modifier = Modifier.size(16.dp),
                                tint = colors.actions.label,
                            )
                        }
                    }
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = stringResource(R.string.account_photo_title),
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.headers.title,
                    )
                    // The remove link follows the displayed photo, not the stored one. It
                    // disappears as soon as a Remove edit is made, and it appears after picking a
                    // photo even when the profile had none.
                    if (displayPhoto != UserProfile.Photo.None) {
                        OnePadelLinkButton(
                            text = stringResource(R.string.account_photo_remove),
                            onClick = onRemovePhoto,
                            modifier = Modifier.testTag("account.removePhoto"),
                        )
                    }
                    // Pull the avatar from the sign-in provider (Google or
                    // Facebook); disabled while it works, with a caption when
                    // there's nothing to pull or the attempt failed.
                    if (photoProvider != null) {
                        // Every provider other than GOOGLE gets the Facebook strings, both for the
                        // button and for the no-photo caption.
                        val isGoogle = photoProvider == com.tellarex.core.auth.AuthProvider.GOOGLE
                        OnePadelLinkButton(
                            text = stringResource(
                                if (isGoogle) R.string.account_provider_photo_google
                                else R.string.account_provider_photo_facebook,
                            ),
                            onClick = { onUseProviderPhoto(photoProvider) },
                            enabled = !providerPhotoWorking,
                            modifier = Modifier.testTag("account.providerPhoto"),
                        )
                        // The issue caption is shown only inside the provider branch. An issue set
                        // while photoProvider is null is never displayed, and a null issue shows
                        // nothing.
                        when (form.providerPhotoIssue) {
                            AccountViewModel.ProviderPhotoIssue.NO_PHOTO -> AccountCaption(
                                text = stringResource(
                                    if (isGoogle) R.string.account_provider_photo_none_google
                                    else R.string.account_provider_photo_none_facebook,
                                ),
                            )
                            AccountViewModel.ProviderPhotoIssue.FAILED -> AccountCaption(
                                text = stringResource(R.string.account_provider_photo_failed),
                            )
                            null -> Unit
                        }
                    }
                    // The unreadable-photo caption does not depend on the provider, and it appears
                    // whenever the form flags it.
                    if (form.photoUnreadable) {
                        AccountCaption(text = stringResource(R.string.account_photo_unreadable))
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(R.string.account_name_label),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.content.secondary,
                )
                // The field shows form.name, not its own text, so each keystroke goes through
                // onName and the field displays whatever the model stores back. Words are
                // capitalised and autocorrect is off.
                AccountTextField(
                    value = form.name,
                    onValueChange = onName,
                    placeholder = stringResource(R.string.account_name_field),
                    testTag = "account.name",
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        autoCorrectEnabled = false,
                    ),
                    background = colors.surfaces.raised,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(R.string.account_position_label),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.content.secondary,
                )
                // The strings are resolved here in composable scope, so the label lambda does only
                // a map lookup. null is not a key, so the third option falls through to
                // noPosition, and choosing it sends null to onPosition.
                val positionLabels = mapOf(
                    PadelPosition.LEFT to stringResource(R.string.account_position_left),
                    PadelPosition.RIGHT to stringResource(R.string.account_position_right),
                )
                val noPosition = stringResource(R.string.account_position_none)
                OnePadelSegmentedRow(
                    options = listOf(PadelPosition.LEFT, PadelPosition.RIGHT, null),
                    selection = form.position,
                    onSelect = onPosition,
                    testTag = "account.position",
                    label = { value: PadelPosition? -> positionLabels[value] ?: noPosition },
                )
            }
        }
    }
}

/**
 * Shows account details and action rows. It is purely presentational: every change goes out
 * through the callbacks, and it keeps no state.
 */
@Composable
private fun AccountCard(
    profile: UserProfile?,
    verifiedPhone: String?,
    phoneEnabled: Boolean,
    hasPassword: Boolean,
    onChangePassword: () -> Unit,
    onSignOut: () -> Unit,
    onPrivacy: () -> Unit,
    onAddPhone: () -> Unit,
) {
    OnePadelCard {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            OnePadelSectionHeader(title = stringResource(R.string.account_section_account))

            // The email row is skipped when the profile is still null or has no email.
            profile?.email?.let { email ->
                OnePadelRow(
                    title = stringResource(R.string.account_email_label),
                    detail = email,
                    icon = Icons.Rounded.Mail,
                )
            }
            // A verified phone replaces both the profile phone row and the add-phone entry, so at
            // most one phone row is shown.
            if (verifiedPhone != null) {
                // The phone is bound: a single status row (no editable field,
                // no Add-phone entry).
                OnePadelRow(
                    title = stringResource(R.string.account_wa_verified_phone_label),
                    detail = OnePadelPhoneNumber.display(verifiedPhone) +
                        " · " + stringResource(R.string.account_wa_verified_phone_detail),
                    icon = Icons.Rounded.Verified,
                    modifier = Modifier.testTag("account.verifiedPhone"),
                )
            } else {
                // No bound phone yet. Show the profile's phone read-only if
                // there is one.
                profile?.phone?.let { phone ->
                    OnePadelRow(
                        title = stringResource(R.string.account_phone_label),
                        detail = phone,
                        icon = Icons.Rounded.Phone,
                    )
                }
                // The add-phone row appears only when no phone is verified and phoneEnabled is
                // true. Its click goes to the caller's onAddPhone, which does nothing by default.
                if (phoneEnabled) {
                    OnePadelRow(
                        title = stringResource(R.string.account_wa_add_phone_title),
                        detail = stringResource(R.string.account_wa_add_phone_row_detail),
                        icon = Icons.Rounded.AddIcCall,
                        onClick = onAddPhone,
                        modifier = Modifier.testTag("account.addPhone"),
                    )
                }
            }
            // "Change" when a password already exists, otherwise "Create".
            OnePadelRow(
                title = stringResource(
                    if (hasPassword) {
                        R.string.account_password_change
                    } else {
                        R.string.account_password_create
                    },
                ),
                detail = null,
                icon = Icons.Rounded.Key,
                onClick = onChangePassword,
                modifier = Modifier.testTag("account.changePassword"),
            )

            // Sign-out only calls into the model. This card triggers no navigation itself, so
            // leaving the screen afterwards depends on what reacts to the model.
            OnePadelSecondaryButton(
                text = stringResource(R.string.account_sign_out),
                onClick = onSignOut,
                modifier = Modifier.testTag("account.signOut"),
            )

            OnePadelDivider()

            // The privacy row sits below the divider, apart from the account actions, and its
            // click is forwarded unchanged to onPrivacy.
            OnePadelRow(
                title = stringResource(R.string.account_privacy_row),
                detail = stringResource(R.string.account_privacy_row_detail),
                icon = Icons.Rounded.Lock,
                onClick = onPrivacy,
                modifier = Modifier.testTag("account.privacy"),
            )
        }
    }
}
