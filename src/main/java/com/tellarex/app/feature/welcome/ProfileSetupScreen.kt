/*
 * Collects a display name and an optional photo during the welcome flow. The screen reads the form
 * state and the stored profile from a per-account view model and passes them into stateless
 * content. The content derives the trimmed name, whether a photo exists, and which image to show.
 * It then lays out a heading, a photo picker, the name field and a sample ranking that previews
 * how the player will appear. The bottom actions call the view model's save, and navigation
 * continues only when that call returns true.
 */
package com.tellarex.app.feature.welcome

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.feature.account.AccountCaption
import com.tellarex.app.feature.account.AccountTextField
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelOverlineTone
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.finishOrdinal
import com.tellarex.app.ui.components.rememberPhoto
import com.tellarex.app.ui.format.rememberLocale
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.profile.UserProfile

/**
 * Profile setup step: asks for a display name and an optional photo, and calls [onDone] once the
 * view model reports a successful save.
 */
@Composable
fun ProfileSetupScreen(onDone: () -> Unit, modifier: Modifier = Modifier) {
    val container = rememberAppContainer()
    // The factory lambda runs only when no ProfileSetupViewModel is stored yet for the signed-in
    // account, so the container is captured once and the form survives configuration changes.
    val viewModel: ProfileSetupViewModel =
        viewModel(key = container.backend.authStore.currentUserId) { ProfileSetupViewModel(container) }
    // Both flows are collected with lifecycle awareness. Each new form value recomposes the screen
    // with the latest name, picked bytes and unusable flag.
    val form by viewModel.form.collectAsStateWithLifecycle()
    // The stored profile can be null, for example before one has been loaded or saved. It is
    // mapped to Photo.None below, so the content never sees null.
    val stored by viewModel.profile.collectAsStateWithLifecycle()

    // A picked image is handed to the view model; a cancelled pick (null) is ignored.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(viewModel::photoPicked)
    }

    // save() is called synchronously and its Boolean result decides whether onDone runs. A failed
    // save leaves the user on this screen with the form as it was.
    ProfileSetupContent(
        name = form.name,
        pickedPhoto = form.pickedPhoto,
        storedPhoto = stored?.photo ?: UserProfile.Photo.None,
        photoUnusable = form.photoUnusable,
        onName = viewModel::setName,
        onPickPhoto = {
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onSave = { if (viewModel.save()) onDone() },
        modifier = modifier,
    )
}

/**
 * Stateless setup content. The enter action is enabled once the trimmed name is non-empty; adding a
 * photo is optional.
 */
@Composable
fun ProfileSetupContent(
    name: String,
    pickedPhoto: ByteArray?,
    storedPhoto: UserProfile.Photo,
    photoUnusable: Boolean,
    onName: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The trimmed value drives the enable check, the picker avatar and the preview, while the raw
    // value goes back to the text field so typed spaces are not erased. For example, "  Ana "
    // becomes "Ana" and enables the button, while "   " becomes "" and keeps it disabled.
    val trimmedName = name.trim()
    // hasPhoto switches the picker label between add and change and hides the skip-photo link. It
    // is true for a fresh pick even when a stored photo is None.
    val hasPhoto = pickedPhoto != null || storedPhoto != UserProfile.Photo.None
    // The avatar previews what is actually in hand: the picked bytes win, then the stored photo.
    val avatarImage = pickedPhoto ?: when (storedPhoto) {
        is UserProfile.Photo.Own -> storedPhoto.data
        is UserProfile.Photo.Provider -> storedPhoto.url
        // The when covers the three Photo cases, so avatarImage holds picked bytes, stored bytes,
        // a provider URL string or null.
        UserProfile.Photo.None -> null
    }
    // The same decoded photo feeds both the large picker avatar and the small preview avatar, so
    // the two always show the same image.
    val photo = rememberPhoto(avatarImage)
    Column(
        modifier = modifier.fillMaxSize().testTag("profileSetup"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // On a short viewport the keyboard must not push the Enter action off-screen, so the
        // field area scrolls while the interactive bottom stays in reach.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn followed by fillMaxWidth caps the content at the layout's maximum width on
            // wide screens. The parent's CenterHorizontally then centres that capped column.
            Column(
                modifier = Modifier
                    .widthIn(max = OnePadelLayout.maxContentWidth)
                    .fillMaxWidth()
                    .padding(horizontal = OnePadelLayout.pageMargin)
                    .padding(top = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(26.dp),
            ) {
                // Child order here is the visual order from top to bottom, with 26dp between each
                // block.
                Heading()
                PhotoPicker(
                    name = trimmedName,
                    photo = photo,
                    hasPhoto = hasPhoto,
                    unusable = photoUnusable,
                    onPick = onPickPhoto,
                )
                // The name field reuses the account screen's text field.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The overline and the field's placeholder use the same string resource, so
                    // the label and the empty hint read identically.
                    OnePadelOverline(stringResource(R.string.account_name_field), tone = OnePadelOverlineTone.Neutral)
                    AccountTextField(
                        value = name,
                        onValueChange = onName,
                        placeholder = stringResource(R.string.account_name_field),
                        testTag = "profileSetup.name",
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Done,
                        ),
                    )
                }
                // The preview receives the trimmed name, so leading or trailing spaces typed in
                // the field never appear in the sample ranking.
                Preview(name = trimmedName, photo = photo)
            }
        }
        // Actions sits after the weighted scroll column, so it keeps its natural height at the
        // bottom and the scroll area takes only the remaining space. It is enabled only when the
        // trimmed name is non-empty.
        Actions(enabled = trimmedName.isNotEmpty(), hasPhoto = hasPhoto, onSave = onSave)
    }
}

/** The screen's one headline + one paragraph. */
@Composable
private fun Heading() {
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OnePadelOverline(stringResource(R.string.welcome_profile_overline))
        Text(
            text = stringResource(R.string.account_name_title),
            modifier = Modifier.semantics { heading() },
            color = colors.headers.title,
            style = MaterialTheme.typography.headlineMedium,
        )
        // The detail text is a format string whose argument is another resource, resolved first
        // and inserted into it.
        Text(
            text = stringResource(R.string.account_name_detail, stringResource(R.string.common_term_many)),
            color = colors.content.secondary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * The photo picker: the avatar with a camera badge, an add/change label under it and, when the
 * picked image could not be used, an error caption. The whole column is one tap target.
 */
@Composable
private fun PhotoPicker(name: String, photo: ImageBitmap?, hasPhoto: Boolean, unusable: Boolean, onPick: () -> Unit) {
    // tapLabel is used both as the click action label and as the visible text, so what is spoken
    // and what is shown always match.
    val colors = OnePadelTheme.colors
    val tapLabel = stringResource(
        if (hasPhoto) R.string.welcome_profile_change_photo else R.string.welcome_profile_add_photo,
    )
    Column(
        // Clickable container with merged descendants, so accessibility sees a single button.
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = tapLabel, role = Role.Button, onClick = onPick)
            .semantics(mergeDescendants = true) {}
            .testTag("profileSetup.photo"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The Box sizes itself to the 116dp avatar, and the badge aligned to BottomEnd overlaps
        // the avatar's lower corner.
        Box(contentAlignment = Alignment.TopStart) {
            Avatar(name, photo, size = 116.dp)
            // Camera badge at the avatar's bottom end, ringed by the page background.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(36.dp)
                    .background(colors.surfaces.background, CircleShape)
                    .padding(3.dp)
                    .background(colors.actions.fill, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The badge is 36dp; after 3dp of padding on each side its filled circle is 30dp,
                // leaving the 16dp icon a 7dp margin all round. The icon has no description
                // because the merged parent already carries the tap label.
                Icon(
                    imageVector = Icons.Rounded.CameraAlt,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.actions.label,
                )
            }
        }
        // This text is styled as a link, but the tap is handled by the whole column, not by the
        // text itself.
        Text(
            text = tapLabel,
            color = colors.content.link,
            style = MaterialTheme.typography.titleMedium,
        )
        // The caption appears only while the form flags the picked image as unusable. Being inside
        // the merged node, it is read together with the button.
        if (unusable) AccountCaption(stringResource(R.string.welcome_profile_photo_unusable), isNotice = false)
    }
}

/**
 * Both the 116dp picker avatar and the 34dp preview avatar go through this helper, so the player's
 * face is always built with isViewer set.
 */
@Composable
private fun Avatar(name: String, photo: ImageBitmap?, size: Dp) {
    OnePadelAvatar(
        face = OnePadelFace(name = name, photo = photo, isViewer = true),
        size = size,
    )
}

/** A sample finish ranking with the player's own row between two sample rows. */
@Composable
private fun Preview(name: String, photo: ImageBitmap?) {
    val colors = OnePadelTheme.colors
    // Only the language code is compared. Any locale other than "es" passes false to finishOrdinal
    // for the three place labels below.
    val isSpanish = rememberLocale().language == "es"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OnePadelOverline(stringResource(R.string.welcome_profile_preview), tone = OnePadelOverlineTone.Neutral)
        // Decorative only, so it is hidden from accessibility.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaces.grouped, OnePadelLayout.controlShape)
                .padding(horizontal = 14.dp)
                .semantics { hideFromAccessibility() }
                .testTag("profileSetup.preview"),
        ) {
            // The sample places are fixed at 1 and 3, and the player's row below is fixed at place
            // 2, so the preview always shows the player between two sample rows.
            PreviewRow(place = 1, name = "Tomás Varela", isSpanish = isSpanish)
            OnePadelDivider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(name, photo, size = 34.dp)
                // An empty trimmed name falls back to the field label in the secondary colour, so
                // the row never renders blank.
                Text(
                    text = name.ifEmpty { stringResource(R.string.account_name_field) },
                    modifier = Modifier.weight(1f),
                    color = if (name.isEmpty()) colors.content.secondary else colors.headers.title,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                )
                // The uppercasing uses the locale from rememberLocale, so case mapping follows
                // that locale rather than the JVM default.
                val me = stringResource(R.string.welcome_profile_you).uppercase(rememberLocale())
                Text(
                    text = me,
                    modifier = Modifier
                        .border(1.dp, colors.results.favor, CircleShape)
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = colors.results.favor,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                )
                // Place 2 is hard-coded to match the player's middle position between the two
                // sample rows.
                Text(
                    text = finishOrdinal(2, isSpanish),
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            OnePadelDivider()
            PreviewRow(place = 3, name = "Inés Ocampo", isSpanish = isSpanish)
        }
        // The footnote sits outside the hidden column, so it stays visible to accessibility
        // services.
        Text(
            text = stringResource(R.string.welcome_profile_footnote),
            color = colors.content.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * This row uses the same padding, spacing and avatar size as the player's row, so all three rows
 * line up. It has no photo and no badge.
 */
@Composable
private fun PreviewRow(place: Int, name: String, isSpanish: Boolean) {
    val colors = OnePadelTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sample rows pass only a name to the avatar, with no photo and no viewer flag.
        OnePadelAvatar(name = name, size = 34.dp)
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = colors.headers.title,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
        )
        Text(
            text = finishOrdinal(place, isSpanish),
            color = colors.content.secondary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * The interactive bottom, outside the scroll: the enter button, enabled once a name is typed, and a
 * skip-photo link while no photo is set. Both save.
 */
@Composable
private fun Actions(enabled: Boolean, hasPhoto: Boolean, onSave: () -> Unit) {
    // The background is applied before the inset paddings, so it also fills the navigation-bar and
    // keyboard areas. The horizontal and vertical paddings then apply inside those insets.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Opaque background behind the actions, also above the keyboard.
            .background(OnePadelTheme.colors.surfaces.background)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = OnePadelLayout.pageMargin)
            .padding(top = 10.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // While the trimmed name is empty the button is disabled, so save cannot be triggered from
        // here with a blank name.
        OnePadelPrimaryButton(
            text = stringResource(R.string.welcome_profile_enter),
            onClick = onSave,
            modifier = Modifier.testTag("profileSetup.done"),
            enabled = enabled,
        )
        // The link calls the same onSave as the button, so skipping means saving without a photo.
        // It shares the name requirement and disappears once any photo exists.
        if (!hasPhoto) {
            OnePadelLinkButton(
                text = stringResource(R.string.welcome_profile_skip_photo),
                modifier = Modifier.testTag("profileSetup.skipPhoto"),
                enabled = enabled,
                onClick = onSave,
            )
        }
    }
}
