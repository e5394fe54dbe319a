/*
 * Shows one home-screen announcement card for the notice currently held by the app container's
 * home notices source. The source's notice value is collected with lifecycle awareness, so the
 * card recomposes whenever that value changes. When the value is null the function returns before
 * drawing anything. Otherwise it shows a title and a body, plus an optional close button that
 * passes the notice id to dismiss and an optional button that opens a link. Test tags include the
 * notice id, so each notice can be found separately in UI tests.
 */
package com.tellarex.app.feature.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize

/**
 * Home announcement card. Renders nothing when there is no notice to show.
 */
@Composable
fun HomeNoticeCard(modifier: Modifier = Modifier) {
    val homeNotices = rememberAppContainer().homeNotices
    val notice by homeNotices.notice.collectAsStateWithLifecycle()
    // Returning early from the composable emits no layout, so a null notice leaves no empty card
    // or spacing behind.
    val current = notice ?: return
    val colors = OnePadelTheme.colors
    val uriHandler = LocalUriHandler.current

    // For a notice with id 7 the tag becomes "home.notice.7".
    OnePadelCard(modifier = modifier.testTag("home.notice.${current.id}")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // At accessibility text sizes the decorative icon is dropped, which gives the full row
            // width to the text; its null content description keeps it silent to screen readers
            // either way.
            if (!isAccessibilityTextSize()) {
                Icon(
                    imageVector = Icons.Rounded.Campaign,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(22.dp),
                    tint = colors.headers.brand,
                )
            }
            // Weight 1f gives the text column all width left after the icon and close button, so
            // the close button stays at the trailing edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Heading semantics let screen-reader users jump to the title.
                Text(
                    text = current.title,
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    text = current.body,
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The close button appears only for dismissible notices, and its lambda passes the id
            // of the notice shown in this composition.
            if (current.dismissible) {
                IconButton(
                    onClick = { homeNotices.dismiss(current.id) },
                    modifier = Modifier.testTag("home.notice.close"),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = stringResource(R.string.common_close),
                        tint = colors.content.secondary,
                    )
                }
            }
        }

        val label = current.actionLabel
        val url = current.actionUrl
        // The action row appears only when both the label and the URL are non-null; copying them
        // into locals lets the null check smart-cast both.
        if (label != null && url != null) {
            Spacer(Modifier.height(12.dp))
            OnePadelSecondaryButton(
                text = label,
                onClick = {
                    runCatching { uriHandler.openUri(url) }
                },
                modifier = Modifier.testTag("home.notice.action"),
                leadingIcon = Icons.AutoMirrored.Rounded.OpenInNew,
            )
        }
    }
}
