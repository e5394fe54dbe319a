/*
 * Draws the app's themed buttons. The primary and secondary buttons differ only in the container
 * and label colours they pass to one private filled button. That button handles the loading and
 * disabled looks and hands its content to ButtonLabel. The link button reuses ButtonLabel without
 * a spinner and can append a trailing composable after the text. The spinner and the settings gear
 * stand on their own.
 */
package com.tellarex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelOpacity
import com.tellarex.app.ui.theme.OnePadelTheme

/** The main action of a screen or sheet: gold fill, dark label. */
@Composable
fun OnePadelPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    loading: Boolean = false,
    trailingIcon: ImageVector? = null,
) {
    val colors = OnePadelTheme.colors
    OnePadelFilledButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
        leadingIcon = icon,
        trailingIcon = trailingIcon,
        container = colors.actions.fill,
        content = colors.actions.label,
    )
}

/** A second action beside or under the primary one, on the raised action fill. */
@Composable
fun OnePadelSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    loading: Boolean = false,
    trailingIcon: ImageVector? = null,
) {
    val colors = OnePadelTheme.colors
    OnePadelFilledButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        container = colors.actions.secondary,
        content = colors.headers.title,
    )
}

/**
 * Shared body of the primary and secondary buttons. It is at least 50 dp high and uses the theme's
 * control shape. Its disabled colours are the normal ones while loading and faded by
 * OnePadelOpacity.disabled otherwise.
 */
@Composable
private fun OnePadelFilledButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    leadingIcon: ImageVector?,
    trailingIcon: ImageVector?,
    container: Color,
    content: Color,
) {
    // A loading button ignores taps but keeps its colours; a disabled one fades.
    Button(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = 50.dp),
        enabled = enabled && !loading,
        shape = OnePadelLayout.controlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = if (loading) container else container.copy(alpha = OnePadelOpacity.disabled),
            disabledContentColor = if (loading) content else content.copy(alpha = OnePadelOpacity.disabled),
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
    ) {
        // While loading, the leading icon is dropped and ButtonLabel draws the spinner in the
        // label colour in its place. The trailing icon stays shown.
        ButtonLabel(text, if (loading) null else leadingIcon, trailingIcon, loading, content)
    }
}

/** A text-only action in the link colour. [trailing] follows the text, such as an avatar. */
@Composable
fun OnePadelLinkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    accessibilityLabel: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val link = OnePadelTheme.colors.content.link
    // When accessibilityLabel is given, it is set as the button's content description through
    // semantics; otherwise no semantics are added.
    TextButton(
        onClick = onClick,
        modifier = modifier
            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
            .then(if (accessibilityLabel != null) Modifier.semantics { contentDescription = accessibilityLabel } else Modifier),
        enabled = enabled,
        shape = OnePadelLayout.controlShape,
        colors = ButtonDefaults.textButtonColors(
            contentColor = link,
            disabledContentColor = link.copy(alpha = OnePadelOpacity.disabled),
        ),
    ) {
        // A null tint with loading false means the link label never shows a spinner. Its icon and
        // text take the link colour from the TextButton's content colour.
        ButtonLabel(text, icon, null, false, null)
        if (trailing != null) {
            // The 8 dp gap matches the row spacing inside ButtonLabel, so trailing content such as
            // an avatar sits as far from the text as an icon would.
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/**
 * Lays out one button's content in a vertically centred row with 8 dp gaps: optional spinner,
 * leading icon, text, trailing icon. The icons are 18 dp and have no content description, since
 * the text already names the action. The spinner needs both loading and a non-null tint.
 */
@Composable
private fun ButtonLabel(
    text: String,
    leadingIcon: ImageVector?,
    trailingIcon: ImageVector?,
    loading: Boolean,
    tint: Color?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the leading icon's slot, so the label stays in place.
        if (loading && tint != null) OnePadelButtonSpinner(tint = tint)
        leadingIcon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp)) }
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
        )
        trailingIcon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp)) }
    }
}

/** The small progress ring shown inside a busy button, in the button's label colour. */
@Composable
fun OnePadelButtonSpinner(tint: Color, modifier: Modifier = Modifier) {
    // 18 dp, the same as the icons in ButtonLabel, so a spinner standing in for a leading icon
    // takes the same room. The 2 dp stroke keeps it light at that size.
    CircularProgressIndicator(
        modifier = modifier.size(18.dp),
        color = tint,
        strokeWidth = 2.dp,
    )
}

/** The gear action of a top bar that opens the settings. */
@Composable
fun OnePadelSettingsButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The gear gets a localized content description, unlike the label icons, because it is the
    // button's only content.
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(
            imageVector = Icons.Rounded.Settings,
            contentDescription = stringResource(R.string.common_settings),
            tint = OnePadelTheme.colors.content.link,
        )
    }
}
