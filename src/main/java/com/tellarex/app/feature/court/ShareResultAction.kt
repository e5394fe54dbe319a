/*
 * Shows a share button that sends the tournament's result link through shareText, and only when
 * the organizer counts as verified. Auth state from the application container decides whether
 * anything is drawn.
 */
package com.tellarex.app.feature.court

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.OnePadelApplication
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.shareText
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.sync.OnePadelResultLinks

/** Organizer-only result share. */
@Composable
internal fun ShareResultAction(organizer: OrganizerSession, tournamentId: String) {
    val context = LocalContext.current
    val container = (context.applicationContext as OnePadelApplication).container
    val auth by container.authStore.state.collectAsStateWithLifecycle()
    // With no configured backend the organizer counts as verified, so the button still shows; with
    // a configured one, an authenticated session is required.
    val verifiedOrganizer = !container.backend.config.isConfigured || auth.isAuthenticated
    // Returning early emits nothing, and the button reappears once collected auth state turns
    // authenticated.
    if (!verifiedOrganizer) return
    val tournamentName = organizer.tournamentName
    val shareMessage = stringResource(R.string.court_share_message, tournamentName)
    val shareTerm = stringResource(
        R.string.court_share_term,
        stringResource(R.string.common_term_one),
    )
    // The remember keys rebuild the click lambda only when context, id, message or name change.
    OnePadelSecondaryButton(
        shareTerm,
        remember(context, tournamentId, shareMessage, tournamentName) {
            {
                // Message and tournament link go on separate lines of one text.
                context.shareText(
                    "$shareMessage\n${OnePadelResultLinks.tournament(tournamentId)}",
                    tournamentName,
                )
            }
        },
        Modifier.testTag("standings.shareLink"),
        leadingIcon = Icons.Rounded.Share,
    )
}
