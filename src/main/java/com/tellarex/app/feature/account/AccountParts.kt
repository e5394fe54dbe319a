/*
 * Shared Compose pieces for the account screens: a themed caption, a single-line input row with
 * optional slots before and after the field, and an avatar built from a profile photo.
 * AccountTextField puts OnePadelTextField inside a rounded, tinted row and adds its own sizing
 * after the caller's modifier. ProfileAvatar reduces a UserProfile.Photo to one serializable
 * source, hands it to rememberPhoto and shows the result through OnePadelAvatar.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelTextField
import com.tellarex.app.ui.components.rememberPhoto
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.profile.UserProfile
import java.io.Serializable

@Composable
fun AccountCaption(text: String, modifier: Modifier = Modifier, isNotice: Boolean = false) {
    val colors = OnePadelTheme.colors
    // With the default isNotice = false the caption is drawn in the theme's error color; passing
    // true switches it to secondary content color for neutral hints.
    Text(
        text = text,
        modifier = modifier,
        color = if (isNotice) colors.content.secondary else colors.states.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun AccountTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    background: Color = OnePadelTheme.colors.surfaces.grouped,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    enabled: Boolean = true,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The background is applied before the padding, so the tinted control shape also covers the
    // 14dp side insets; the row is never shorter than 48dp even when the text is small.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .background(
                color = background,
                shape = OnePadelLayout.controlShape,
            )
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Slot lambdas run in RowScope, so callers can use weight or align on their icons; null
        // slots add nothing and no extra 10dp gap.
        leading?.invoke(this)
        // weight(1f) gives the field all width left after the slots, and the test tag goes on the
        // inner field, not on the row.
        OnePadelTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp)
                .testTag(testTag),
            textStyle = textStyle,
            enabled = enabled,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
        )
        trailing?.invoke(this)
    }
}

@Composable
fun ProfileAvatar(
    name: String,
    photo: UserProfile.Photo,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The when has no else branch, so it must cover every Photo case: Own supplies its data,
    // Provider its url, and None yields null.
    val data: Serializable? = when (photo) {
        is UserProfile.Photo.Own -> photo.data
        is UserProfile.Photo.Provider -> photo.url
        UserProfile.Photo.None -> null
    }
    // The bitmap from rememberPhoto is paired with the name in OnePadelFace, so OnePadelAvatar
    // receives both together.
    val bitmap = rememberPhoto(data)
    OnePadelAvatar(
        face = OnePadelFace(name = name, photo = bitmap),
        modifier = modifier,
        size = size,
    )
}
