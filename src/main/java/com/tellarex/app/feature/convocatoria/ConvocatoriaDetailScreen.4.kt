package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.feature.live.LiveMyCourtCard
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.core.live.LiveMyCourt
import com.tellarex.core.live.LiveSnapshot
import com.tellarex.core.series.ConvocatoriaDetailFacts
import java.time.Instant

// Lays out the follow bell, place, invite, start and live controls of a convocatoria.
@Composable
private fun DetailActions(
    facts: ConvocatoriaDetailFacts,
    isBusy: Boolean,
    now: Instant?,
    texts: ConvocatoriaTexts,
    organizerName: String?,
    snapshot: LiveSnapshot?,
    myCourt: LiveMyCourt?,
    onLeave: () -> Unit,
    onJoin: () -> Unit,
    onToggleFollow: () -> Unit,
    onStart: () -> Unit,
    onFollowLive: () -> Unit,
    onInvitePeople: () -> Unit,
    onDecline: () -> Unit,
) {
    if (!facts.hasPlaceOrInviteActions) {
        if (facts.isPastDate) {
            OnePadelStatusLabel(
                text = stringResource(R.string.convocatoria_date_passed),
                icon = Icons.Rounded.Schedule,
                kind = OnePadelStatusKind.Neutral,
                modifier = Modifier.testTag("convocatoria.past")
            )
        }
        // Without place or invite actions only the past-date label and the follow bell show.
        if (facts.showsFollowBell) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ConvocatoriaFollowBell(facts.isFollowing, isBusy, texts, onToggleFollow)
                ConvocatoriaFollowNote(facts.isFollowing, texts, false)
            }
        }
        // Returning here hides the start, court, live-follow and watch controls whenever there are
        // no place or invite actions.
        return
    }

    // Read once so the layout branch and the invite button's sizing agree on the same text-size
    // mode.
    val accessibilityTextSize = isAccessibilityTextSize()
    val invite = facts.invite
    // Built as lambdas so both layouts place the same bell and invite buttons without duplicating
    // their arguments.
    val followContent = @Composable {
        ConvocatoriaFollowBell(
            isFollowing = facts.isFollowing,
            isBusy = isBusy,
            texts = texts,
            onToggleFollow = onToggleFollow,
        )
    }
    val inviteContent = @Composable {
        ConvocatoriaInvitePeopleButton(facts, accessibilityTextSize, texts, onInvitePeople)
        ConvocatoriaInviteButton(
            invite = invite,
            onCopy = {},
            onShareBubble = { _, _ -> }
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // At accessibility text sizes everything stacks vertically, with the place control first,
        // then the invite buttons, then the bell.
        if (accessibilityTextSize) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ConvocatoriaPlaceControl(
                    control = facts.placeControl,
                    now = now,
                    isBusy = isBusy,
                    texts = texts,
                    onLeave = onLeave,
                    onJoin = onJoin,
                    onDecline = onDecline,
                )
                inviteContent()
                followContent()
            }
        } else {
            // A pending invite puts the place control above the row instead of inside it.
            if (facts.hasPendingInvite) {
                // Exactly one of this call and the one inside the row runs, so the place control
                // always appears once.
                ConvocatoriaPlaceControl(
                    control = facts.placeControl,
                    now = now,
                    isBusy = isBusy,
                    texts = texts,
                    onLeave = onLeave,
                    onJoin = onJoin,
                    onDecline = onDecline,
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                if (!facts.hasPendingInvite) {
                    // weight(1f) lets the place control take the width left in its row after the
                    // invite buttons and bell.
                    ConvocatoriaPlaceControl(
                        control = facts.placeControl,
                        now = now,
                        isBusy = isBusy,
                        texts = texts,
                        onLeave = onLeave,
                        onJoin = onJoin,
                        modifier = Modifier.weight(1f),
                        onDecline = onDecline,
                    )
                }
                inviteContent()
                followContent()
            }
        }

        val startsAt = facts.startsAt
        // Organisers get the start controls; everyone else the start notice and their court.
        if (facts.isOrganizer) {
            // The countdown needs a start time; when startsAt is null it falls back to the plain
            // start control if showsStart is set.
            if (facts.showsStartCountdown && startsAt != null) {
                ConvocatoriaStartCountdownButton(
                    startAt = startsAt,
                    texts = texts,
                    testTagPrefix = "convocatoria.startCountdown",
                )
            } else if (facts.showsStart) {
                ConvocatoriaStartControl(facts.startAvailability, texts, onStart)
            }
        } else {
            // Whether a live snapshot exists is passed as a flag, so the notice can change once
            // play has begun.
            ConvocatoriaStartNoticeLine(startsAt, facts.isScheduled, snapshot != null, organizerName, texts, testTagPrefix = "convocatoria")
            // The court card needs a place, a snapshot and an assigned court; if any is missing,
            // nothing shows.
            if (facts.myPlace != null && snapshot != null && myCourt != null) {
                LiveMyCourtCard(snapshot, myCourt, "convocatoria", onFollowLive)
            }
        }

        if (facts.showsLiveFollow) {
            ConvocatoriaLiveFollowButton(texts, onFollowLive)
        }

        // The watch note shows for a confirmed place reading live when the watch can follow.
        val watchCanFollow = facts.myPlace == ConvocatoriaDetailFacts.MyPlace.CONFIRMED &&
                facts.readsLive &&
                rememberWatchCanFollow()
        if (watchCanFollow) {
            Text(
                text = texts.string(
                    R.string.convocatoria_follow_live_watch_note_auto,
                    texts.string(R.string.common_term_one)
                ),
                style = MaterialTheme.typography.bodySmall,
                color = OnePadelTheme.colors.content.secondary,
                modifier = Modifier.testTag("convocatoria.followLive.watchNote"),
            )
        }

        // In this layout the follow note sits at the bottom, apart from the bell, unlike the
        // early-return branch where the two share a row.
        if (facts.showsFollowBell) {
            ConvocatoriaFollowNote(facts.isFollowing, texts)
        }
    }
}
