/*
 * Shows a disclosure sheet before the Health Connect permission request, driven by the
 * needsPermission state of the app container's watchWorkouts object. HealthConnectPrompt turns
 * that state into a local visible flag after a delay. Every way the sheet closes sets visible to
 * false and calls permissionAnswered: the permission result, the later button, dismissing the
 * sheet, or a failed launch. HealthConnectPromptContent lays out the explanation and buttons and
 * only reports clicks through its two callbacks, while Reason draws one icon-and-text row of that
 * explanation.
 */
package com.tellarex.app.platform.health

import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.SportsTennis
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelTheme

import kotlinx.coroutines.delay

/** Privacy page for the disclosure prompt. */
const val HEALTH_PRIVACY_URL = "https://courtsport.example/privacidad/"

/**
 * Delay in milliseconds between needsPermission turning true and the sheet appearing.
 */
private const val SHOW_DELAY_MILLIS = 1500L

/**
 * Disclosure sheet shown before the Health Connect permission request.
 *
 * While [WatchWorkoutInbox.needsPermission] is true it shows the sheet after a short delay, and
 * only launches the system permission request from its [OnePadelPrimaryButton]. It also calls
 * [WatchWorkoutInbox.resume] whenever the screen resumes.
 */
@Composable
fun HealthConnectPrompt() {
    val watchWorkouts = rememberAppContainer().watchWorkouts
    // Collected with the lifecycle, so new values stop arriving while the screen is below STARTED;
    // the LaunchedEffect keyed on this value reacts to each change.
    val needsPermission by watchWorkouts.needsPermission.collectAsStateWithLifecycle()
    // Held with remember rather than rememberSaveable, so a recreated screen starts hidden and
    // waits the full delay again before showing the sheet.
    var visible by remember { mutableStateOf(false) }

    // Calls resume on every ON_RESUME, including the first one after entering composition; keying
    // on watchWorkouts restarts the effect if the container hands out a different object. Nothing
    // is undone on pause, so onPauseOrDispose is empty.
    LifecycleResumeEffect(watchWorkouts) {
        watchWorkouts.resume()
        onPauseOrDispose { }
    }

    // Keyed on needsPermission, so a change cancels a pending delay. If the value turns false within the
    // 1500 ms wait, the sheet never shows; if it turns false later, the sheet hides at once.
    LaunchedEffect(needsPermission) {
        if (!needsPermission) {
            visible = false
            return@LaunchedEffect
        }
        delay(SHOW_DELAY_MILLIS)
        visible = true
    }

    // Registered on every composition before the early return below, so the launcher and its
    // callback stay in place whether or not the sheet is showing. The result passed in is ignored,
    // and the answer is reported only through permissionAnswered.
    val requestPermission = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) { _ ->
        // Close the sheet either way.
        visible = false
        watchWorkouts.permissionAnswered()
    }

    // Everything below composes only while the sheet is shown; the effects and launcher above keep
    // running either way.
    if (!visible) return

    // Shared by the sheet's own dismissal, the later button and a failed launch, so all three end
    // the same way a permission result does.
    val dismiss = {
        visible = false
        watchWorkouts.permissionAnswered()
    }

    OnePadelSheet(
        onDismiss = dismiss,
        modifier = Modifier.testTag("healthConnectPrompt"),
    ) {
        HealthConnectPromptContent(
            onContinue = {
                // If the permission request can't be launched, close the sheet instead of crashing.
                runCatching { requestPermission.launch(WatchWorkoutRecords.PERMISSIONS) }
                    .onFailure { dismiss() }
            },
            onLater = dismiss,
        )
    }
}

@Composable
private fun HealthConnectPromptContent(
    onContinue: () -> Unit,
    onLater: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val uriHandler = LocalUriHandler.current
    // Rebuilt on each composition; the order of the pairs is the order the rows appear, and the
    // texts come from string resources, so they follow the current locale.
    val reasons = listOf(
        Icons.Rounded.SportsTennis to stringResource(R.string.health_prompt_workout),
        Icons.Rounded.Favorite to stringResource(R.string.health_prompt_heart_rate),
        Icons.Rounded.LocalFireDepartment to stringResource(R.string.health_prompt_calories),
    )

    Column(modifier = Modifier.fillMaxHeight()) {
        // The explanation scrolls; the action buttons sit outside the scroll region, pinned to
        // the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Decorative, so contentDescription is null and screen readers skip it; the heading
            // below carries the meaning.
            Icon(
                imageVector = Icons.Rounded.Favorite,
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 12.dp)
                    .size(52.dp)
                    .align(Alignment.CenterHorizontally),
                tint = colors.headers.brand,
            )

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Marked as a heading so accessibility services can navigate to it directly.
                Text(
                    text = stringResource(R.string.health_prompt_title),
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                    color = colors.headers.title,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    text = stringResource(R.string.health_prompt_subtitle),
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.content.secondary,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Destructures each pair into the icon and text that Reason draws.
                reasons.forEach { (icon, text) -> Reason(icon = icon, text = text) }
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
                    text = stringResource(R.string.health_prompt_footer),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.details.metadata,
                )
            }

            // If openUri throws, for example when nothing on the device can open the address,
            // runCatching drops the failure and the sheet stays as it is.
            OnePadelLinkButton(
                text = stringResource(R.string.account_privacy_policy),
                onClick = { runCatching { uriHandler.openUri(HEALTH_PRIVACY_URL) } },
                modifier = Modifier.testTag("healthConnectPrompt.privacy"),
            )

            // Sits after the 24 dp spacing from the column's arrangement, so the link ends 28 dp
            // above the bottom of the scrolled content.
            Spacer(Modifier.height(4.dp))
        }

        // Pinned action area — always reachable regardless of how much the explanation scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .padding(top = 12.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The only place the permission request is launched, through onContinue.
            OnePadelPrimaryButton(
                text = stringResource(R.string.health_prompt_continue),
                onClick = onContinue,
                modifier = Modifier.testTag("healthConnectPrompt.continue"),
            )
            OnePadelLinkButton(
                text = stringResource(R.string.health_prompt_later),
                onClick = onLater,
                modifier = Modifier.testTag("healthConnectPrompt.later"),
            )
        }
    }
}

/**
 * Draws one explanation row with a 24 dp icon aligned to the top, so when the text wraps onto
 * several lines the icon stays beside the first line.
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
            style = MaterialTheme.typography.bodyLarge,
            color = colors.headers.title,
        )
    }
}
