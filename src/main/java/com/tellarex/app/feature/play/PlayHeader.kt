/*
 * Builds the header of the play screen: a greeting, a fixed overline row and one featured block
 * chosen from `model.now`. `PlayHeader` passes the model, `PlayViewModel`, texts and callbacks
 * down unchanged, and `NowBlock` picks a tournament card, an appointment card, a court sketch or
 * nothing. For an appointment, `AppointmentFooter` splits by role. The organizer gets a start
 * countdown. Anyone else drives `vm.followLive` from a `LaunchedEffect` and reads `vm.live` back,
 * showing their own court only when the live state belongs to that appointment.
 */
package com.tellarex.app.feature.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.feature.convocatoria.ConvocatoriaFeaturedCard
import com.tellarex.app.feature.convocatoria.ConvocatoriaStartCountdownButton
import com.tellarex.app.feature.convocatoria.ConvocatoriaStartNoticeLine
import com.tellarex.app.feature.convocatoria.ConvocatoriaTexts
import com.tellarex.app.feature.convocatoria.FeaturedStart
import com.tellarex.app.feature.convocatoria.card
import com.tellarex.app.feature.convocatoria.rememberCountdownNow
import com.tellarex.app.feature.live.LiveMyCourtCard
import com.tellarex.app.ui.components.OnePadelCourtSketch
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.format.localizedName
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.live.LiveMyCourt
import com.tellarex.core.series.ConvocatoriaStartWindow
import com.tellarex.core.series.OnePadelAgendaItem
import com.tellarex.core.series.OnePadelPlayNow

import java.time.Instant

/**
 * Arranges the introduction above the featured block; the default no-op `onFollowLive` leaves the
 * live court card's standings action doing nothing when a caller doesn't supply it.
 */
@Composable
internal fun PlayHeader(
    model: PlayHeaderModel,
    vm: PlayViewModel,
    texts: ConvocatoriaTexts,
    hasNameConflict: (OnePadelAgendaItem) -> Boolean,
    onResume: () -> Unit,
    onOpenOccurrence: (OnePadelAgendaItem) -> Unit,
    onFollowLive: (OnePadelAgendaItem) -> Unit = {}, // sigue al vivo desde la cabecera
) {
    // The outer column separates the greeting from the rest by `sectionSpacing`, while the
    // overline and the featured block sit closer together at 10.dp.
    Column(verticalArrangement = Arrangement.spacedBy(OnePadelLayout.sectionSpacing)) {
        Introduction(model = model, texts = texts)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The overline is a literal string, not read from texts, and `Arrangement.End`
                // pins it to the right edge of the full-width row.
                OnePadelOverline(text = "OnePadel")
            }
            NowBlock(
                model = model,
                vm = vm,
                texts = texts,
                hasNameConflict = hasNameConflict,
                onResume = onResume,
                onOpenOccurrence = onOpenOccurrence,
                onFollowLive = onFollowLive,
            )
        }
    }
}

// Saludo nominal, con un saludo genérico si no hay nombre. Si no hay nada que
// mostrar, debajo va el argumento del estado vacío (play.pitch); si no, la
// línea del día.
@Composable
private fun Introduction(model: PlayHeaderModel, texts: ConvocatoriaTexts) {
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val firstName = model.firstName
        // Without a first name the plural term is used with only its first character uppercased,
        // so "jugadores" becomes "Jugadores"; an empty term stays empty.
        val greeting = if (firstName != null) {
            texts.string(R.string.play_greeting, firstName)
        } else {
            val termsCapitalized = texts.string(R.string.common_term_many).replaceFirstChar { it.uppercase() }
            texts.string(R.string.play_greeting_anonymous, termsCapitalized)
        }
        // The heading semantics let accessibility services jump to the greeting as the screen
        // title.
        Text(
            text = greeting,
            modifier = Modifier
                .semantics { heading() }
                .testTag("play.greeting"),
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
            color = colors.headers.title,
        )
        if (model.hasNothingToShow) {
            // The pitch is filled with the singular term, whereas the anonymous greeting uses the
            // plural one.
            Text(
                text = texts.string(
                    R.string.play_pitch,
                    texts.string(R.string.common_term_one),
                ),
                modifier = Modifier.testTag("play.pitch"),
                style = MaterialTheme.typography.bodyLarge,
                color = colors.content.secondary,
            )
        } else {
            // `Instant.now()` is read during composition, so the day line only changes when
            // `Introduction` recomposes.
            Text(
                text = texts.todayLine(Instant.now()),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.details.metadata,
            )
        }
    }
}

// La entidad protagonista del estado: torneo en curso, próxima convocatoria,
// pista de muestra o nada.
@Composable
private fun NowBlock(
    model: PlayHeaderModel,
    vm: PlayViewModel,
    texts: ConvocatoriaTexts,
    hasNameConflict: (OnePadelAgendaItem) -> Boolean,
    onResume: () -> Unit,
    onOpenOccurrence: (OnePadelAgendaItem) -> Unit,
    onFollowLive: (OnePadelAgendaItem) -> Unit,
) {
    // Only `Appointment` carries data (its agenda item); the other three cases are matched by
    // value.
    when (val now = model.now) {
        OnePadelPlayNow.Tournament -> TournamentCard(
            model = model,
            vm = vm,
            texts = texts,
            onResume = onResume,
        )
        is OnePadelPlayNow.Appointment -> {
            val item = now.item
            // The singular term feeds the title of the start action below.
            val termOne = stringResource(R.string.common_term_one)
            // The click lambdas are remembered with their inputs as keys, so they keep the same
            // identity across recompositions until the item or a callback changes.
            ConvocatoriaFeaturedCard(
                model = texts.card(vm.cardModel(item)),
                onClick = remember(item, onOpenOccurrence) { { onOpenOccurrence(item) } },
                heroTag = "play.nextAppointment",
                startConflictMark = if (hasNameConflict(item)) {
                    // When `hasNameConflict` is false, the mark is null and the card shows no
                    // conflict indicator.
                    stringResource(R.string.convocatoria_conflict_indicator)
                } else null,
                // El arranque desde la tarjeta solo se ofrece cuando la
                // convocatoria lo permite ahora mismo.
                startAction = if (item.canStartFromCard(now = Instant.now())) FeaturedStart(
                    title = texts.string(R.string.setup_start, termOne),
                    testTag = "play.start",
                    onClick = remember(vm, item, onResume, onOpenOccurrence) {
                        { vm.startFromCard(item, onResume) { onOpenOccurrence(item) } }
                    },
                ) else null,
                footer = { AppointmentFooter(item, vm, texts, onFollowLive) },
            )
        }
        // The sketch fills the width and is drawn with 1.2.dp lines.
        OnePadelPlayNow.Court -> OnePadelCourtSketch(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("play.headerCourt"),
            lineWidth = 1.2.dp,
        )
        // Nothing is drawn.
        OnePadelPlayNow.None -> Unit
    }
}

// Pie de la tarjeta Now. Organizador: cuenta atrás de inicio. Asistente:
// seguimiento del vivo, aviso de inicio y la tarjeta de su pista cuando hay vivo.
@Composable
private fun AppointmentFooter(
    item: OnePadelAgendaItem,
    vm: PlayViewModel,
    texts: ConvocatoriaTexts,
    onFollowLive: (OnePadelAgendaItem) -> Unit,
) {
    // The window check and the follow decision below both use this remembered clock value rather
    // than reading the system time separately.
    val now = rememberCountdownNow(startsAt = item.startsAt)
    val startsAt = item.startsAt
    if (item.isOrganizer) {
        // Sin fecha no hay cuenta atrás que mostrar; sin plazas ocupadas
        // tampoco hay aviso que compartir.
        val autoCommits = startsAt != null &&
            (item.takenCount ?: 0) > 0 &&
            ConvocatoriaStartWindow.isPending(startsAt = startsAt, now = now)
        // `startsAt != null` is repeated here so the button receives a non-null start time. With
        // `takenCount` 3 and a pending window the countdown appears; with `takenCount` null,
        // counted as 0, it never does.
        if (startsAt != null && autoCommits) {
            ConvocatoriaStartCountdownButton(
                startsAt = startsAt,
                texts = texts,
                testTag = "play.startCountdown",
            )
        }
        // The early return keeps organizers out of live following, the start notice and the court
        // card.
        return
    }

    // The effect is keyed on the occurrence id and this flag, so it restarts whenever the
    // appointment changes or the flag flips. It then follows the item, or passes null to stop.
    val followsLive = item.followsLiveAutomatically(now = now)
    // Se sigue el vivo de la convocatoria mientras lo pida; si no, se deja de seguir.
    LaunchedEffect(item.occurrenceId, followsLive) {
        vm.followLive(item = if (followsLive) item else null)
    }
    val live by vm.live.collectAsStateWithLifecycle()
    // The snapshot is ignored unless following is on and the live state belongs to this
    // occurrence. This discards a snapshot still held for a previously followed appointment.
    val snapshot = live.snapshot?.takeIf { followsLive && live.occurrenceId == item.occurrenceId }
    // A scheduled status is passed to the notice line separately from the live flag derived from
    // the snapshot.
    val scheduled = item.occurrenceStatus == TournamentOccurrenceStatus.SCHEDULED
    // The organizer's first name comes from the same card model the featured card uses, and may be
    // null.
    val organizerName = vm.cardModel(item).organizer?.firstName

    // The notice treats the appointment as live exactly when a matching snapshot was kept above.
    ConvocatoriaStartNoticeLine(
        startsAt = startsAt,
        isScheduled = scheduled,
        isLive = snapshot != null,
        organizerName = organizerName,
        texts = texts,
        tagPrefix = "play",
    )
    if (snapshot != null) {
        // La pista propia se busca con el personID y el nombre del perfil.
        val container = rememberAppContainer()
        // While no profile is loaded, both the person id and the name passed to `LiveMyCourt.find`
        // are null.
        val profile by container.profiles.profile.collectAsStateWithLifecycle()
        val myCourt = LiveMyCourt.find(
            snapshot = snapshot,
            personId = profile?.personID?.rawValue,
            name = profile?.name,
        )
        // The standings action reuses `onFollowLive` for this item.
        LiveMyCourtCard(
            snapshot = snapshot,
            myCourt = myCourt,
            tagPrefix = "play",
            onSeeStandings = remember(item, onFollowLive) { { onFollowLive(item) } },
        )
    }
}

// Tarjeta del torneo en curso o en preparación, con la acción para retomarlo.
@Composable
private fun TournamentCard(
    model: PlayHeaderModel,
    vm: PlayViewModel,
    texts: ConvocatoriaTexts,
    onResume: () -> Unit,
) {
    val organizer = model.organizer
    // El marcador de ronda solo aparece fuera de preparación, fuera de
    // sesiones KOC y con un total de rondas conocido.
    val scoreboard = if (model.isPreparation || organizer.isKOCSession || organizer.totalRounds <= 0) {
        null
    } else {
        RoundScoreboardModel(
            current = organizer.currentRoundNumber,
            total = organizer.totalRounds,
            label = texts.string(R.string.play_round),
            spoken = texts.string(
                R.string.play_round_of,
                organizer.currentRoundNumber,
                organizer.totalRounds,
            ),
        )
    }
    // `isPreparation` switches the overline, icon, button label and detail together, and the click
    // resumes in both modes. The detail is either the preparation text or the localized name of
    // the selected format.
    PlayRetaCard(
        overline = texts.string(
            if (model.isPreparation) R.string.play_in_preparation else R.string.common_on_court,
        ),
        icon = if (model.isPreparation) Icons.Rounded.Tune else Icons.Rounded.Timer,
        title = vm.tournamentName,
        button = texts.string(
            if (model.isPreparation) R.string.play_continue_setup else R.string.play_back_to_court,
        ),
        testTag = "play.resume",
        onClick = onResume,
        subtitle = vm.tournamentAlias,
        detail = if (model.isPreparation) {
            texts.string(R.string.play_preparation_detail)
        } else {
            organizer.selectedFormat.localizedName()
        },
        scoreboard = scoreboard,
    )
}
