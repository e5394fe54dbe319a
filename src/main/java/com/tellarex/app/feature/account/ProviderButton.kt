/*
 * Draws a full-width sign-in provider button that gets its fill, label color and optional 1 dp
 * border from a per-brand lookup. Beside the label it shows either a spinner or the brand's logo.
 * ProviderButton picks the color triple once per composition and passes the content color to the
 * spinner, so the spinner matches the label. The private Logo helper maps each brand to a drawable
 * or a Material icon. The disabled colors reuse the enabled ones, so enabled = false blocks clicks
 * without changing the look.
 */
package com.tellarex.app.feature.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.PermPhoneMsg
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelButtonSpinner
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme

@Composable
fun ProviderButton(
    brand: ProviderBrand,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    val colors = OnePadelTheme.colors
    // This when is used as an expression, so it must cover every ProviderBrand; a new brand fails
    // to compile until it gets a color triple here. A null third element means the button is drawn
    // with no border.
    val (container, content, border) = when (brand) {
        ProviderBrand.Google -> Triple(AccountBrandColors.googleFill, AccountBrandColors.googleLabel, AccountBrandColors.googleBorder)
        ProviderBrand.GoogleLight -> Triple(AccountBrandColors.googleLightFill, AccountBrandColors.googleLightLabel, AccountBrandColors.googleLightBorder)
        // Contacts and Email take their colors from the theme and so follow the active palette,
        // while the other brands use fixed brand colors.
        ProviderBrand.Contacts -> Triple(colors.actions.secondary, colors.headers.title, null)
        ProviderBrand.Facebook -> Triple(AccountBrandColors.facebookFill, AccountBrandColors.white, null)
        ProviderBrand.WhatsApp -> Triple(AccountBrandColors.whatsappFill, AccountBrandColors.white, null)
        ProviderBrand.Email -> Triple(colors.surfaces.raised, colors.headers.title, colors.details.separator)
    }

    // defaultMinSize keeps the button at least 50 dp tall but lets a two-line label make it
    // taller. The test tag is added only when one is given, so a null tag adds nothing to the
    // modifier chain.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 50.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        enabled = enabled,
        shape = OnePadelLayout.controlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container,
            disabledContentColor = content,
        ),
        border = border?.let { BorderStroke(1.dp, it) },
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While loading, the spinner takes the logo's slot at the start of the row, and the
            // label stays visible next to it.
            if (loading) {
                OnePadelButtonSpinner(tint = content)
            } else {
                Logo(brand)
            }
            // A long label wraps to a second line, and anything beyond that is cut off with an
            // ellipsis.
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Both Google variants share one drawable at 18 dp, and every other brand renders at 20 dp. No
 * graphic has a content description, so the label is the only accessible text.
 */
@Composable
private fun Logo(brand: ProviderBrand) {
    when (brand) {
        ProviderBrand.Google, ProviderBrand.GoogleLight -> Image(
            painter = painterResource(R.drawable.account_google_g),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        ProviderBrand.Facebook -> Image(
            painter = painterResource(R.drawable.account_facebook_logo),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        ProviderBrand.Contacts -> Icon(
            imageVector = Icons.Rounded.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        ProviderBrand.WhatsApp -> Icon(
            imageVector = Icons.Rounded.PermPhoneMsg,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        ProviderBrand.Email -> Icon(
            imageVector = Icons.Rounded.Mail,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
}
