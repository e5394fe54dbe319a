package com.tellarex.app.platform.round

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize

/**
 * Opt-in affordance to enable court notifications.
 *
 * [OnePadelAlertsPromptContext.Round] shows a compact row; every other
 * context shows a card with a title, a short rationale and an enable
 * button. The prompt hides itself once there is nothing left to ask.
 */
@Composable
fun OnePadelAlertsPrompt(
    context: OnePadelAlertsPromptContext,
    modifier: Modifier = Modifier,
) {
    val appContext = LocalContext.current.applicationContext
    // Built on the application context and keyed to it, so recompositions reuse one instance
    // instead of creating a new one.
    val permission = remember(appContext) { OnePadelAlertsPermission(appContext) }
    // A round also asks for the exact-alarm grant; other contexts only
    // ask for notifications.
    val askForExactAlarms = context == OnePadelAlertsPromptContext.Round
    // This is a function rather than a stored value, so every call reads the current grant state.
    fun pending() = if (askForExactAlarms) permission.needsAsking else permission.notificationsUnanswered

    // Computed only on first composition. After that it is refreshed only on resume and when a
    // request finishes.
    var showPrompt by remember { mutableStateOf(pending()) }
    // True while the system dialog or the exact-alarm settings screen is
    // on screen, so a rapid second tap cannot stack a duplicate request.
    var awaitingReply by remember { mutableStateOf(false) }

    // Re-check on every resume — the user may have changed a grant in
    // system settings — and release any in-flight lock.
    LifecycleResumeEffect(permission) {
        showPrompt = pending()
        awaitingReply = false
        // Nothing to release on pause.
        onPauseOrDispose { }
    }

    // Returning from the exact-alarm settings screen re-checks the grants
    // and releases the lock.
    val exactAlarmSettingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        showPrompt = pending()
        awaitingReply = false
    }

    // Where to after notifications are settled: the exact-alarm grant for
    // a round, or a plain re-check otherwise. Reads the grant state
    // produced by the request that just finished.
    fun continueAfterNotifications() {
        if (askForExactAlarms && permission.exactAlarmsUnanswered) {
            // Recorded before launching, so the exact-alarm request counts as asked even when the
            // settings screen fails to open.
            permission.markExactAlarmsAsked()
            // If the settings screen cannot be opened, release the lock so
            // the prompt stays usable.
            runCatching { exactAlarmSettingsLauncher.launch(permission.exactAlarmsSettings()) }
                .onFailure { awaitingReply = false }
        } else {
            showPrompt = pending()
            awaitingReply = false
        }
    }

    // After the system dialog closes, the callback runs the same follow-up as a tap made when
    // notifications were already answered.
    val dialogLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // The notification request is recorded as answered whether it was granted or denied, so a
        // denial is not asked again on the next tap.
        permission.markNotificationsAsked()
        continueAfterNotifications()
    }

    // This return sits after both launchers are registered, so they stay registered on every
    // composition even while the prompt is hidden. A reply that arrives after hiding still reaches
    // its callback.
    if (!showPrompt) return

    // The lock is set before any launch, so the button shows as disabled on the next recomposition
    // while the request is pending.
    val enable = {
        awaitingReply = true
        if (permission.notificationsUnanswered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            dialogLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Notifications already answered: go on to the exact-alarm
            // step for a round, or just re-check.
            continueAfterNotifications()
        }
    }

    when (context) {
        OnePadelAlertsPromptContext.Round -> RoundRow(
            enabled = !awaitingReply,
            onEnable = enable,
            modifier = modifier,
        )
        else -> {
            // Any context other than Round or Event falls back to the joined strings.
            val (titleRes, messageRes) = if (context == OnePadelAlertsPromptContext.Event) {
                R.string.court_alerts_event_title to R.string.court_alerts_event_message
            } else {
                R.string.court_alerts_joined_title to R.string.court_alerts_joined_message
            }
            val onePadelColors = OnePadelTheme.colors
            OnePadelCard(modifier) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because it is decorative; the title next
                    // to it carries the meaning.
                    Icon(
                        Icons.Rounded.NotificationsActive,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = onePadelColors.headers.brand,
                    )
                    Text(
                        stringResource(titleRes),
                        style = MaterialTheme.typography.titleMedium,
                        color = onePadelColors.headers.title,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(messageRes),
                    style = MaterialTheme.typography.bodyMedium,
                    color = onePadelColors.content.secondary,
                )
                Spacer(Modifier.height(12.dp))
                OnePadelSecondaryButton(
                    text = stringResource(R.string.court_alerts_enable),
                    onClick = enable,
                    enabled = !awaitingReply,
                    modifier = Modifier.testTag("alerts.enable"),
                )
            }
        }
    }
}

/**
 * Compact round row: a link button on the grouped background. At
 * accessibility text sizes the story and the action stack vertically.
 */
@Composable
private fun RoundRow(
    enabled: Boolean,
    onEnable: () -> Unit,
    modifier: Modifier,
) {
    val onePadelColors = OnePadelTheme.colors
    val story: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.NotificationsNone,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = onePadelColors.headers.brand,
            )
            Text(
                stringResource(R.string.court_alerts_round_title),
                style = MaterialTheme.typography.bodyMedium,
                color = onePadelColors.content.primary,
            )
        }
    }
    val cta: @Composable () -> Unit = {
        OnePadelLinkButton(
            text = stringResource(R.string.court_alerts_turn_on),
            onClick = onEnable,
            enabled = enabled,
            modifier = Modifier.testTag("alerts.enable"),
        )
    }
    // The background is drawn before the padding is applied, so the grouped surface also covers
    // the padded area.
    val rowModifier = modifier
        .fillMaxWidth()
        .background(onePadelColors.surfaces.grouped, OnePadelLayout.controlShape)
        .padding(horizontal = 14.dp, vertical = 6.dp)
        .testTag("alerts.roundRow")

    if (isAccessibilityTextSize()) {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In the stacked layout the action sits under the story at its own width instead of
            // competing for horizontal space.
            story()
            cta()
        }
    } else {
        // The story takes the remaining width, so a wrapping story leaves
        // the action its room instead of pushing it off a narrow row.
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                story()
            }
            cta()
        }
    }
}
