/*
 * Shows a bottom sheet on the Play screen that explains match alerts and offers to request the
 * notification permission. PlayAlertsIntro waits after sign-in, reads the stored dismissal time
 * from prefs and asks PlayAlertsIntroRule whether the sheet should appear. AlertsIntroContent lays
 * out the scrollable reasons above two pinned buttons, and Reason draws each reason row. Tapping
 * enable starts the system permission request, whose result hides the sheet and refreshes push
 * only when granted. Closing the sheet or choosing later writes the current time under the same
 * prefs key that the show check reads.
 */
package com.tellarex.app.feature.play

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MarkEmailUnread
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.platform.round.OnePadelAlertsPermission
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelTheme
import kotlinx.coroutines.delay

/**
 * Pre-permission sheet on Play that explains match alerts before asking for the
 * notification permission. Whether it shows is decided by [PlayAlertsIntroRule];
 * dismissing it records the dismissal time.
 */
@Composable
fun PlayAlertsIntro(isSignedIn: Boolean) {
    val container = rememberAppContainer()
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the same permission helper survives recompositions
    // instead of being rebuilt each time.
    val permission = remember(context) { OnePadelAlertsPermission(context) }
    // Starts hidden; only the effect below, the permission result and dismiss change it.
    var showing by remember { mutableStateOf(false) }

    // Runs for both grant and denial, so the prompt is marked as asked either way, while
    // refreshPush is called only on a grant.
    val postLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permission.markNotificationsAsked()
        showing = false
        if (granted) container.refreshPush()
    }

    // Keyed on isSignedIn, so a change cancels any pending delay and runs again; when signed out
    // it returns without touching showing.
    LaunchedEffect(isSignedIn) {
        if (!isSignedIn) return@LaunchedEffect
        // Let the screen settle before interrupting.
        delay(PlayAlertsIntroRule.DELAY_MILLIS)
        // The time is stored as a string of epoch milliseconds; a missing or unparsable value
        // becomes null and is passed to the rule as no dismissal.
        val dismissedAt = container.prefs.getString("onepadel.alertsIntro.dismissedAt")
            ?.toLongOrNull()
        // isSignedIn is passed as true because the guard above has already returned for the
        // signed-out case.
        showing = PlayAlertsIntroRule.shouldShow(
            isSignedIn = true,
            notificationsUnanswered = permission.notificationsUnanswered,
            dismissedAtMillis = dismissedAt,
        )
    }

    // Returning here means the sheet, its content and the dismiss lambda are composed only while
    // showing is true.
    if (!showing) return

    // Remembered per container, so the sheet's onDismiss and the later button share one lambda;
    // both write the same key that the effect parses back as a Long.
    val dismiss = remember(container) {
        {
            container.prefs.putString(
                "onepadel.alertsIntro.dismissedAt", System.currentTimeMillis().toString(),
            )
            showing = false
        }
    }

    OnePadelSheet(onDismiss = dismiss, modifier = Modifier.testTag("alertsIntro")) {
        AlertsIntroContent(
            onEnable = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so
                    // the request is launched only on those versions.
                    postLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            },
            onLater = dismiss,
        )
    }
}

@Composable
private fun AlertsIntroContent(onEnable: () -> Unit, onLater: () -> Unit) {
    val colors = OnePadelTheme.colors
    // These two term strings are format arguments: one fills the invited reason, and many fills
    // the title and the footer.
    val one = stringResource(R.string.common_term_one)
    val many = stringResource(R.string.common_term_many)
    // Each pair is drawn as one Reason row, in list order.
    val reasons = listOf(
        Icons.Rounded.PersonAdd to stringResource(R.string.alerts_intro_friend),
        Icons.Rounded.MarkEmailUnread to stringResource(R.string.alerts_intro_invited, one),
        Icons.Rounded.Alarm to stringResource(R.string.alerts_intro_changes),
        Icons.Rounded.EmojiEvents to stringResource(R.string.alerts_intro_results),
        Icons.Rounded.Groups to stringResource(R.string.alerts_intro_organizer),
    )

    // The outer column fills the sheet height, and the inner column's weight(1f) takes the space
    // left after the buttons, so the buttons stay pinned while the content above scrolls.
    Column(Modifier.fillMaxHeight()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Decorative icons pass a null contentDescription so screen readers skip them and read
            // only the text.
            Icon(
                imageVector = Icons.Rounded.NotificationsActive,
                contentDescription = null,
                modifier = Modifier.padding(top = 12.dp).size(52.dp).align(Alignment.CenterHorizontally),
                tint = colors.headers.brand,
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The heading semantics let accessibility services jump to the title.
                Text(
                    text = stringResource(R.string.alerts_intro_title, many),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    text = stringResource(R.string.alerts_intro_subtitle),
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                reasons.forEach { (icon, text) -> Reason(icon, text) }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.details.metadata,
                )
                Text(
                    text = stringResource(R.string.alerts_intro_footer, many),
                    color = colors.details.metadata,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Adds 4dp on top of the 24dp spacing after the footer, so the last scrolled line does
            // not sit flush against the buttons.
            Spacer(Modifier.height(4.dp))
        }

        // Sits outside the scrolling column, so the buttons stay visible however long the reasons
        // are.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 28.dp).padding(top = 12.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The test tags on both buttons and on the sheet are the handles UI tests use to find
            // them.
            OnePadelPrimaryButton(
                text = stringResource(R.string.alerts_intro_enable),
                onClick = onEnable,
                modifier = Modifier.testTag("alertsIntro.enable"),
            )
            OnePadelLinkButton(
                text = stringResource(R.string.alerts_intro_later),
                onClick = onLater,
                modifier = Modifier.testTag("alertsIntro.later"),
            )
        }
    }
}

/**
 * Top alignment keeps each icon level with the first line of its text when a long reason wraps
 * onto several lines.
 */
@Composable
private fun Reason(icon: ImageVector, text: String) {
    val colors = OnePadelTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colors.details.icon,
        )
        Text(
            text = text,
            color = colors.headers.title,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
