package com.tellarex.app.ui.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.zIndex

import com.tellarex.app.feature.court.CourtFlow
import com.tellarex.app.feature.setup.SetupFlow
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * OrganizerLayer — modal layer that slides up from the bottom (fades when reduceMotion is set).
 * Shows the court flow while on court, otherwise the setup flow.
 * System back is NOT consumed by this layer —
 * each feature module owns back handling within its own composable tree.
 */
@Composable
fun OrganizerLayer(
    visible: Boolean,
    isOnCourt: Boolean,
    reduceMotion: Boolean,
    onClose: () -> Unit,
    onFinished: (sessionId: String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // zIndex 1 draws this layer above siblings left at the default 0.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.zIndex(1f),
        enter = if (reduceMotion) {
            fadeIn(tween(300))
        } else {
            // The offset equals the full layer height, so a layer 800 px tall starts at y = 800,
            // just below the bottom edge, and slides to 0.
            slideInVertically(tween(300)) { it }
        },
        exit = if (reduceMotion) {
            fadeOut(tween(300))
        } else {
            slideOutVertically(tween(300)) { it }
        },
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(OnePadelTheme.colors.surfaces.background)
                .testTag("shell.organizer"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Disabled, so this never calls onClose; system back falls through to handlers
            // registered inside the flows or further out.
            androidx.activity.compose.BackHandler(enabled = false, onBack = onClose)
            // Toggling isOnCourt while visible swaps flows and drops the other flow's remembered
            // state.
            if (isOnCourt) {
                CourtFlow(
                    onClose = onClose,
                    onFinished = onFinished,
                )
            } else {
                SetupFlow(
                    onClose = onClose,
                    onStarted = {},
                )
            }
        }
    }
}
