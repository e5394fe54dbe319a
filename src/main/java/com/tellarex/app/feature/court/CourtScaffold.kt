package com.tellarex.app.feature.court

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.platform.round.RoundAlarmPlayer
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.organizer.OrganizerError
import com.tellarex.engine.Player
import com.tellarex.engine.TournamentFormatID

/**
 * The shared scaffold around every court phase screen: top bar with the court name, the close,
 * the optional "edit setup" button, leading action slot, the optional "Stop alarm" button when the
 * round timer is ringing, the LIVE badge while publishing, the per-phase bottom bar, and the
 * content area.
 *
 * Sub-sheet phases pass [onBack]: the scaffold replaces the close with that back navigation and
 * hides the edit-setup button. Top-level phases pass [onBack] = null and get the close +
 * edit-setup.
 */
@Composable
internal fun CourtScaffold(
    title: String,
    chrome: CourtChrome,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // Exactly one of onClose and onBack is non-null. Top-level phases get the chrome
    // close, and sub-sheets get their back navigation.
    OnePadelScreen(
        title = title,
        onClose = if (onBack == null) chrome.onClose else null,
        onBack = onBack,
        closeTestTag = "court.close",
        inline = true,
        actions = {
            // Edit setup is offered on top-level phases only.
            if (onBack == null) {
                // A null onEditSetup hides the button even on top-level phases.
                chrome.onEditSetup?.let { edit ->
                    IconButton(onClick = edit, modifier = Modifier.testTag("court.editSetup")) {
                        Icon(
                            Icons.Filled.Edit,
                            contentDescription = stringResource(R.string.court_edit_setup),
                        )
                    }
                }
            }
            actions()
        },
        belowBar = {
            if (chrome.isRinging) {
                // Remembered so the button receives the same function reference on every
                // recomposition instead of a newly created one.
                val stop = remember { RoundAlarmPlayer::stop }
                OnePadelPrimaryButton(
                    stringResource(R.string.court_stop_alarm),
                    stop,
                    modifier =
                        Modifier
                            .padding(horizontal = OnePadelLayout.pageMargin, vertical = 6.dp)
                            .testTag("court.stopAlarm"),
                    icon = Icons.Rounded.NotificationsOff,
                )
            }
            chrome.livePublisher?.let { LivePublishBadge(it) }
        },
        bottomBar = bottomBar,
        content = content,
    )
}

/** The standard bottom-bar treatment: hairline divider + padded column of actions. */
@Composable
internal fun CourtBottomBar(content: @Composable ColumnScope.() -> Unit) {
    // Background is applied before navigationBarsPadding, so the surface colour also fills the
    // inset area under the navigation bar.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(OnePadelTheme.colors.surfaces.background)
                .navigationBarsPadding(),
    ) {
        // The divider sits inside the outer column, so the background and navigation-bar padding
        // apply to it as well.
        OnePadelDivider()
        Column(
            modifier = Modifier.padding(horizontal = OnePadelLayout.pageMargin, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

/**
 * Sheet-phase title line: optional leading and trailing text buttons around the single-line title.
 */
@Composable
internal fun CourtSheetHeader(
    title: String,
    leading: Pair<String, () -> Unit>? = null,
    trailing: Pair<String, () -> Unit>? = null,
) {
    val colors = OnePadelTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is unweighted, so it is measured first. These two equal-weight boxes then
        // split the leftover width, which keeps the title centred even when only one side has a
        // button.
        Box(
            modifier = Modifier.weight(1f),
        ) {
            leading?.let { (label, onClick) ->
                TextButton(onClick = onClick) {
                    Text(label, color = colors.content.link)
                }
            }
        }
        // Limited to one ellipsized line so a long name cannot push the header taller.
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = colors.headers.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            trailing?.let { (label, onClick) ->
                TextButton(onClick = onClick) {
                    Text(label, color = colors.content.link)
                }
            }
        }
    }
}

/** Whether scores in this format must name a winner (no level scores). */
internal fun requiresWinner(format: TournamentFormatID): Boolean =
    when (format) {
        // Only these three formats forbid level scores. Any other format, including ones added
        // later, falls to false.
        TournamentFormatID.MONRAD,
        TournamentFormatID.KING_OF_THE_COURT,
        TournamentFormatID.QUEUE_KING_OF_COURT,
        -> true
        else -> false
    }

/** The reject reasons surfaced inline; any other error yields null. */
@Composable
internal fun OrganizerError.courtMessage(): String? =
    when (this) {
        // Only these three rejects have inline copy. Every other error returns null, and the
        // caller shows no inline message.
        OrganizerError.IncompleteRoundResults -> stringResource(R.string.court_error_incomplete)
        OrganizerError.NegativeScore -> stringResource(R.string.court_error_negative)
        OrganizerError.LevelScoreRequiresWinner -> stringResource(R.string.court_error_level)
        else -> null
    }

/**
 * Formats a seconds value as spoken text via plural resources so TalkBack reads sensible units
 * instead of a raw digit run. Negative values count as zero.
 */
@Composable
internal fun spokenClock(seconds: Int): String {
    // Worked example: 125 gives 2 minutes and 5 seconds. Any negative input gives 0 minutes and 0
    // seconds.
    val total = maxOf(0, seconds)
    val minutes = total / 60
    // The count is passed twice, once to pick the plural form and once as the format argument.
    val spokenMinutes = pluralStringResource(R.plurals.court_spoken_minutes, minutes, minutes)
    val leftover = total % 60
    val spokenSeconds = pluralStringResource(R.plurals.court_spoken_seconds, leftover, leftover)
    return stringResource(R.string.court_spoken_time, spokenMinutes, spokenSeconds)
}

/**
 * A player without a personID yields a face with a null identityID.
 */
internal fun Player.face(): OnePadelFace = OnePadelFace(name = name, personId = personID?.rawValue)

@JvmName("faceOf") internal fun face(player: Player): OnePadelFace = player.face()

/**
 * An empty list yields an empty string, and a single player yields just that name with no
 * separator.
 */
internal fun List<Player>.pairName(): String = joinToString(" & ") { it.name }
