/*
 * Builds the welcome entry screen in Jetpack Compose: a scrollable column capped in width, holding
 * the brand mark, a headline, an optional link-failure notice and four reason rows, above a bottom
 * band of entry buttons that does not scroll. WelcomeGlance owns the layout and hands its two
 * callbacks unchanged to EntryButtons. Reason draws one icon-and-text row and is private to this
 * file. EntryButtons is public and lets callers change its button title, footnote and test tags.
 * Each composable reads its colors from OnePadelTheme.colors when it runs.
 */
package com.tellarex.app.feature.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ShowChart
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Watch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelMark
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * WelcomeGlance calls neither callback itself; it only forwards them to EntryButtons. linkFailed
 * only adds a notice line, and the test tag on the outer column lets UI tests find the whole
 * screen.
 */
@Composable
fun WelcomeGlance(
    linkFailed: Boolean,
    onCreate: () -> Unit,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OnePadelTheme.colors
    Column(modifier.fillMaxSize().testTag("welcome.entry")) {
        // weight(1f) gives this column all the height left once EntryButtons is measured, so the
        // buttons stay at the bottom while only this part scrolls. statusBarsPadding comes after
        // verticalScroll, so the inset space scrolls along with the content.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally, // centers the width-capped content column
        ) {
            // widthIn comes before fillMaxWidth, so the column fills narrow screens but stops at
            // maxContentWidth on wide ones. The horizontal margin is applied inside that cap.
            Column(
                Modifier
                    .widthIn(max = OnePadelLayout.maxContentWidth)
                    .fillMaxWidth()
                    .padding(horizontal = OnePadelLayout.pageMargin + 4.dp)
                    .padding(start = 0.dp, top = 36.dp, end = 0.dp, bottom = 24.dp),
            ) {
                OnePadelMark(Modifier.size(52.dp), colors.headers.brand)
                // The headline resource takes another string resource as its format argument. The
                // heading semantics let screen readers jump straight to this line.
                Text(
                    stringResource(R.string.welcome_headline, stringResource(R.string.common_term_many)),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier
                        .padding(top = 22.dp)
                        .semantics { heading() },
                )
                // The notice sits between the headline and the reasons only while linkFailed is
                // true. Its test tag lets tests check that it is present or absent.
                if (linkFailed) {
                    Text(
                        stringResource(R.string.welcome_link_failed),
                        color = colors.content.secondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 10.dp).testTag("welcome.linkFailed"),
                    )
                }

                // spacedBy puts 22dp only between the four rows. The gap above the first row comes
                // from the 34dp top padding.
                Column(
                    Modifier.padding(top = 34.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                ) {
                    Reason(
                        Icons.Rounded.GridView,
                        stringResource(R.string.welcome_reason_formats_title),
                        stringResource(R.string.welcome_reason_formats_detail, stringResource(R.string.common_term_many)),
                    )
                    // This detail is formatted with common_term_one, while the formats and friends
                    // rows use common_term_many. The watch row takes no argument.
                    Reason(
                        Icons.AutoMirrored.Rounded.ShowChart,
                        stringResource(R.string.welcome_reason_stats_title),
                        stringResource(R.string.welcome_reason_stats_detail, stringResource(R.string.common_term_one)),
                    )
                    Reason(
                        Icons.Rounded.Group,
                        stringResource(R.string.welcome_reason_friends_title),
                        stringResource(R.string.welcome_reason_friends_detail, stringResource(R.string.common_term_many)),
                    )
                    Reason(
                        Icons.Rounded.Watch,
                        stringResource(R.string.welcome_reason_watch_title),
                        stringResource(R.string.welcome_reason_watch_detail),
                    )
                }
            }
        }

        // EntryButtons sits after the weighted column and outside the scroll, and it uses its
        // default title, footnote and tags.
        EntryButtons(onCreate = onCreate, onSignIn = onSignIn)
    }
}

/**
 * mergeDescendants makes accessibility services read the icon, title and detail as one item.
 * Because the icon's contentDescription is null, only the two texts are announced.
 */
@Composable
private fun Reason(
    icon: ImageVector,
    title: String,
    detail: String,
) {
    val colors = OnePadelTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .background(colors.surfaces.grouped, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, Modifier.size(22.dp), tint = colors.headers.brand)
        }
        // weight(1f) gives the text column the width left after the 44dp tile and the 16dp gap.
        // Long details therefore wrap instead of pushing past the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                title,
                color = colors.headers.title,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                detail,
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Bottom call-to-action band: create button, optional footnote and sign-in link. */
@Composable
fun EntryButtons(
    onCreate: () -> Unit,
    onSignIn: () -> Unit,
    createTitle: String = stringResource(R.string.welcome_create),
    footnote: String? = stringResource(R.string.welcome_create_footnote),
    createTestTag: String = "welcome.create",
    signInTestTag: String = "welcome.signIn",
) {
    val colors = OnePadelTheme.colors
    // The background comes before navigationBarsPadding, so the surface color also fills the area
    // behind the system navigation bar while the buttons stay above it. After that come the page
    // margin and the 12dp top and 8dp bottom padding.
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.surfaces.background)
            .navigationBarsPadding()
            .padding(horizontal = OnePadelLayout.pageMargin)
            .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OnePadelPrimaryButton(createTitle, onCreate, Modifier.testTag(createTestTag))
        // Passing null for footnote drops the text completely, so the column has just the two
        // buttons with one 6dp gap. With a footnote there are two 6dp gaps.
        if (footnote != null) {
            Text(
                footnote,
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        // The sign-in label always comes from the welcome_sign_in resource; callers can change
        // only its callback and test tag.
        OnePadelLinkButton(stringResource(R.string.welcome_sign_in), onSignIn, Modifier.testTag(signInTestTag))
    }
}
