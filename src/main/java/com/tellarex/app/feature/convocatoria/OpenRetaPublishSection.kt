/*
 * Renders the organizer's controls for announcing an occurrence as an open reta: a toggle, a
 * prompt to place the venue on the map, and, while open, a preview card, the entry mode choice and
 * the court cost field. Below these it shows the join requests list, any error, and a sheet that
 * asks whether a change covers this date or the whole series. OpenRetaPublishSection reads the
 * model's state flow and draws everything from that snapshot. Every suspend action goes through
 * the caller's run lambda, with the model as receiver. The private composables hold no state of
 * their own; they only send edits and taps back through callbacks. OpenRetaMissingPlayersHint is a
 * separate card that offers a shortcut to announce.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.R
import com.tellarex.app.feature.play.OpenRetaTags
import com.tellarex.app.feature.play.openRetas
import com.tellarex.app.feature.play.OpenRetasTexts
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelSegmentedRow
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.components.OnePadelTextField
import com.tellarex.app.ui.components.onePadelSwitchColors
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.series.ConvocatoriaCardModel
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.ConvocatoriaFace
import com.tellarex.core.series.OnePadelAgendaItem
import com.tellarex.core.series.OpenReta
import com.tellarex.core.series.OpenRetaEntryMode
import com.tellarex.core.series.OpenRetaPublishModel

import java.time.Instant

/**
 * Entry point for the publish UI. The section never launches coroutines itself: each suspend
 * action is a block passed to run with the model as receiver, so the caller chooses the scope.
 * Plain setters such as setPriorityEnabled, setEntryMode and setCourtCost are called directly.
 */
@Composable
fun OpenRetaPublishSection(
    model: OpenRetaPublishModel,
    facts: ConvocatoriaDetailFacts,
    state: ConvocatoriaDetailStore.State,
    texts: ConvocatoriaTexts,
    run: (suspend OpenRetaPublishModel.() -> Unit) -> Unit,
    onLocateVenue: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // Keyed on texts, so openRetas() is rebuilt only when a different texts instance arrives, not
    // on every recomposition.
    val t = remember(texts) { texts.openRetas() }
    // Collected only while the lifecycle is at least STARTED. Each new state snapshot recomposes
    // the whole section.
    val current by model.state.collectAsStateWithLifecycle()
    // Used twice: it is passed to wantsToAnnounce, and it hides the venue prompt once the venue
    // has a coordinate.
    val hasCoordinate = facts.site.venue?.coordinate != null

    // Keyed only on model, so the series state loads once per model instance and again only when
    // the model changes.
    LaunchedEffect(model) { run(OpenRetaPublishModel::loadSeriesState) }

    // Keep the model's priority flag in step with the occurrence facts.
    LaunchedEffect(model, facts.priorityEnabled) {
        model.setPriorityEnabled(facts.priorityEnabled)
    }

    // Relaunched whenever "open or priority enabled" flips.
    val listening = current.isOpen || current.priorityEnabled
    // This also runs once on first composition, even when listening is false. Example: closed with
    // priority off gives false; announcing sets isOpen, listening becomes true, and the effect
    // cancels and reloads requests.
    LaunchedEffect(model, listening) {
        run(OpenRetaPublishModel::loadRequests)
    }

    // Picks the toggle subtitle. Open with the series open shows announcedSeries; open for this
    // date only shows announcedDate; closed while the series is open shows the "not this date"
    // string; otherwise it shows the generic hint.
    val helper = when {
        current.isOpen -> if (current.isSeriesOpen) t.announcedSeries else t.announcedDate
        current.isSeriesOpen -> t.string(R.string.open_reta_series_not_this_date)
        else -> t.announceHint
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.testTag("openRetas.publish")) {
        Column(
            Modifier.fillMaxWidth().background(colors.surfaces.grouped, OnePadelLayout.cardShape)
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // The whole row is the control. The semantics merge gives accessibility one node with
            // the on/off state, and the click is disabled while isSaving so a second tap cannot
            // start another save.
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) { toggleableState = ToggleableState(current.isOpen) }
                    .clickable(enabled = !current.isSaving, role = Role.Switch) {
                        // The model decides whether a tap goes ahead. When wantsToStop or
                        // wantsToAnnounce returns false, nothing is saved. Announcing also
                        // passes whether the venue has a map coordinate.
                        if (if (current.isOpen) model.wantsToStop() else model.wantsToAnnounce(hasCoordinate)) {
                            // Both calls run in one block, so loadRequests starts only after save
                            // returns.
                            run { save(); loadRequests() }
                        }
                    }
                    .testTag("openRetas.toggle")
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                    Text(t.string(R.string.open_reta_announce_title), color = colors.content.primary, style = MaterialTheme.typography.bodyLarge)
                    Text(helper, color = colors.content.secondary, style = MaterialTheme.typography.bodySmall)
                }
                // The row above is the control; the switch only shows its state.
                Switch(
                    checked = current.isOpen,
                    onCheckedChange = null,
                    enabled = !current.isSaving,
                    colors = onePadelSwitchColors(),
                )
            }

            // Announcing needs a venue on the map; offer to place it while closed.
            if (current.needsVenue && !hasCoordinate && !current.isOpen) {
                OnePadelDivider()
                NeedsVenue(t, onLocateVenue)
            }

            // The preview, entry mode and cost are shown only while the reta is open. After
            // closing they leave the composition.
            if (current.isOpen) {
                OnePadelDivider()
                Preview(model, current, facts, state, texts, t)
                OnePadelDivider()
                // setEntryMode updates the model before save is queued, so the save works with the
                // newly chosen mode.
                EntryMode(current.entryMode, t) {
                    model.setEntryMode(it)
                    run(OpenRetaPublishModel::save)
                }
                OnePadelDivider()
                // setCourtCost runs on every keystroke, but the save runs only when the
                // keyboard's Done action fires.
                Cost(current.courtCost, t, model::setCourtCost) { run(OpenRetaPublishModel::save) }
            }
        }

        // The list shows when the reta is open in CONFIRM mode, or priority is enabled, or
        // requests are still pending. Example: closed with two pending requests still shows both,
        // so they can be answered.
        if ((current.isOpen && current.entryMode == OpenRetaEntryMode.CONFIRM)
            || current.priorityEnabled
            || current.requests.isNotEmpty()
        ) {
            // Accept passes true and reject passes false. The model's respond runs inside run,
            // like every other suspend action.
            Requests(current.requests, t) { request, accepted ->
                run { respond(request, accepted) }
            }
        }

        // An error shows as a status label below the content until the model's state clears it.
        current.error?.let {
            OnePadelStatusLabel(
                text = texts.error(it),
                icon = Icons.Rounded.Warning,
                modifier = Modifier.testTag("openRetas.publish.error"),
                OnePadelStatusKind.Error,
            )
        }
    }

    // Drawn outside the column, so the sheet does not take part in the section's layout. One sheet
    // serves both questions; stopping switches the title and drops the explanation.
    if (current.choosingScope || current.choosingStopScope) {
        val stopping = current.choosingStopScope
        ConvocatoriaActionSheet(
            title = t.string(if (stopping) R.string.open_reta_stop_question else R.string.open_reta_scope_question),
            message = if (!stopping) t.string(R.string.open_reta_scope_explanation) else null,
            actions = listOf(
                ConvocatoriaSheetAction(t.string(R.string.open_reta_scope_this_date)) {
                    // Passes true when announcing and false when stopping. The choice is recorded
                    // synchronously before the save runs.
                    model.chooseThisDate(!stopping)
                    run { save(); loadRequests() }
                },
                ConvocatoriaSheetAction(t.string(R.string.open_reta_scope_series)) {
                    // Like the this-date action, this passes true when announcing and false when
                    // stopping, then reloads requests in the same block.
                    run { setSeries(!stopping); loadRequests() }
                },
            ),
            onDismiss = model::dismissScopeQuestion,
            testTag = "openRetas.scope",
        )
    }
}

/**
 * Prompt shown while the venue has no map coordinate. The link only calls onLocateVenue; placing
 * the venue is left to the caller.
 */
@Composable
private fun NeedsVenue(texts: OpenRetasTexts, onLocateVenue: () -> Unit) {
    val colors = OnePadelTheme.colors
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.LocationOff, contentDescription = null, tint = colors.details.icon, modifier = Modifier.size(18.dp))
            Text(
                texts.string(R.string.open_reta_needs_venue_title),
                color = colors.content.primary,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        Text(texts.needsVenueHint, color = colors.content.secondary, style = MaterialTheme.typography.bodySmall)
        OnePadelLinkButton(
            text = texts.string(R.string.open_reta_put_on_map),
            onClick = onLocateVenue,
            modifier = Modifier.testTag("openRetas.locateVenue"),
        )
    }
}

/**
 * Builds what other players would see for this occurrence. It makes a card model from the
 * occurrence facts and an OpenReta for the tags, both from the same facts and timestamp.
 */
@Composable
private fun Preview(
    model: OpenRetaPublishModel,
    current: OpenRetaPublishModel.State,
    facts: ConvocatoriaDetailFacts,
    state: ConvocatoriaDetailStore.State,
    texts: ConvocatoriaTexts,
    t: OpenRetasTexts,
) {
    // Read on every recomposition and shared by both models and texts.card, so the card and the
    // tags agree on the current time.
    val now = Instant.now()
    val cardModel = ConvocatoriaCardModel.make(
        name = facts.name,
        startsAt = facts.startsAt,
        capacity = facts.capacity?.capacity,
        taken = facts.capacity?.taken,
        place = OnePadelAgendaItem.Place.FOLLOWING,
        occurrenceStatus = null,
        site = facts.site,
        recurrence = facts.recurrence,
        registrationOpensAt = null,
        now = now,
        zone = texts.zone,
    ).withFaces(state.occurrenceFaces).withOrganizer(state.occurrenceOrganizer)
    // Gaps in the facts are filled with fixed values: startsAt falls back to now, capacity and
    // taken fall back to 0, and courtCost is always null here, whatever the organizer has typed.
    val reta = OpenReta(
        id = model.occurrenceId,
        seriesId = facts.seriesId,
        title = facts.name.name,
        startsAt = facts.startsAt ?: now,
        timeZone = null,
        capacity = facts.capacity?.capacity ?: 0,
        taken = facts.capacity?.taken ?: 0,
        entryMode = current.entryMode,
        courtCost = null,
        site = facts.site,
        distanceKm = null,
        organizer = state.occurrenceOrganizer,
        myPlace = OpenReta.MyPlace.NONE,
    )
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp).testTag("openRetas.preview"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Uppercased with the app's locale rather than the device default, so casing follows the
        // chosen language.
        Text(
            t.string(R.string.open_reta_preview).uppercase(texts.locale),
            color = OnePadelTheme.colors.headers.brand,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        OnePadelCard(padding = 14.dp, raised = true) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ConvocatoriaCardSummary(texts.card(cardModel, now))
                OpenRetaTags(reta, t)
            }
        }
    }
}

/**
 * Two fixed options in the order CONFIRM then INSTANT. Selecting one calls onSelect; the
 * highlighted option comes from mode, not from local state.
 */
@Composable
private fun EntryMode(mode: OpenRetaEntryMode, texts: OpenRetasTexts, onSelect: (OpenRetaEntryMode) -> Unit) {
    val colors = OnePadelTheme.colors
    Column(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(texts.string(R.string.open_reta_entry_mode), color = colors.content.primary, style = MaterialTheme.typography.bodyLarge)
        // Each option gets a test tag built from its rawValue, for example "openRetas.entryMode."
        // followed by the instant mode's raw value.
        OnePadelSegmentedRow(
            options = listOf(OpenRetaEntryMode.CONFIRM, OpenRetaEntryMode.INSTANT),
            selection = mode,
            onSelect = onSelect,
            testTag = "openRetas.entryMode",
            optionTag = { "openRetas.entryMode." + it.rawValue },
            label = { t ->
                texts.string(if (t == OpenRetaEntryMode.INSTANT) R.string.open_reta_instant else R.string.open_reta_confirm)
            },
        )
        // One line that says what the choice means, fresh with the choice.
        Text(
            texts.string(if (mode == OpenRetaEntryMode.INSTANT) R.string.open_reta_instant_mode_hint else R.string.open_reta_confirm_mode_hint),
            color = colors.content.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Court cost field. Edits flow out through onChange on every keystroke, and onDone fires only on
 * the keyboard's Done action.
 */
@Composable
private fun Cost(
    value: String,
    texts: OpenRetasTexts,
    onChange: (String) -> Unit,
    onDone: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val focusManager = LocalFocusManager.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(texts.string(R.string.open_reta_court_cost), color = colors.content.primary, style = MaterialTheme.typography.bodyLarge)
        // Input is cut to its first MAX_COST_LENGTH characters before reaching onChange, so
        // pasting a longer string stores only that prefix.
        OnePadelTextField(
            value = value,
            onValueChange = { onChange(it.take(OpenRetaPublishModel.MAX_COST_LENGTH)) },
            placeholder = texts.string(R.string.open_reta_cost_placeholder),
            modifier = Modifier.fillMaxWidth()
                .background(colors.surfaces.raised, OnePadelLayout.controlShape)
                .testTag("openRetas.courtCost"),
            textModifier = Modifier.padding(10.dp),
            textStyle = MaterialTheme.typography.bodyMedium,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                focusManager.clearFocus()
                onDone()
            }),
        )
        Text(texts.string(R.string.open_reta_court_cost_hint), color = colors.content.secondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The header always shows the count, including "0". An empty list shows the empty text and no
 * hint; a non-empty list shows grouped rows followed by the hint.
 */
@Composable
private fun Requests(
    requests: List<OpenRetaPublishModel.Request>,
    texts: OpenRetasTexts,
    onRespond: (OpenRetaPublishModel.Request, Boolean) -> Unit,
) {
    val colors = OnePadelTheme.colors
    Column(Modifier.testTag("openRetas.requests"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OnePadelSectionHeader(title = texts.string(R.string.open_reta_requests)) {
            Text(
                requests.size.toString(),
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold).tabular(),
            )
        }
        if (requests.isEmpty()) {
            Text(
                texts.string(R.string.open_reta_requests_empty),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Column(
                Modifier.fillMaxWidth()
                    .background(colors.surfaces.grouped, OnePadelLayout.cardShape)
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                // A divider goes before every row except the first, so three requests give two
                // dividers.
                requests.forEachIndexed { index, request ->
                    if (index > 0) OnePadelDivider()
                    RequestRow(request, texts, onRespond)
                }
            }
            Text(
                texts.string(R.string.open_reta_requests_hint),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One request with its avatar, name, an optional hidden-from-strangers label, and accept and
 * reject buttons that call onRespond with true or false.
 */
@Composable
private fun RequestRow(
    request: OpenRetaPublishModel.Request,
    texts: OpenRetasTexts,
    onRespond: (OpenRetaPublishModel.Request, Boolean) -> Unit,
) {
    val colors = OnePadelTheme.colors
    // The face id is the hashCode of the request's string id, so the same request maps to the same
    // face id on every recomposition.
    val face = ConvocatoriaFace(
        id = request.id.hashCode(),
        firstName = request.name,
        photoUrl = request.photoUrl,
        isMe = false,
        avatarKey = request.avatarKey,
        personId = request.personId,
    )
    Column(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ConvocatoriaPlaceCircle(PlaceCircleKind.Person(face), size = 32.dp)
            Text(
                request.name,
                modifier = Modifier.weight(1f, fill = false),
                color = colors.content.primary,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
            if (request.hidesFromStrangers) {
                OnePadelStatusLabel(
                    text = texts.string(R.string.open_reta_hidden_from_strangers),
                    icon = Icons.Rounded.VisibilityOff,
                )
            }
            // This spacer takes the leftover width. Because the name uses fill = false, the name
            // and label stay packed to the left instead of stretching.
            Spacer(Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each button's test tag uses the lowercased request id, so tags stay stable whatever
            // the id's case.
            OnePadelPrimaryButton(
                text = texts.string(R.string.open_reta_accept),
                onClick = { onRespond(request, true) },
                modifier = Modifier.weight(1f).testTag("openRetas.accept.${request.id.lowercase()}"),
            )
            OnePadelSecondaryButton(
                text = texts.string(R.string.open_reta_reject),
                onClick = { onRespond(request, false) },
                modifier = Modifier.weight(1f).testTag("openRetas.reject.${request.id.lowercase()}"),
            )
        }
    }
}

/** Hint showing how many players are missing, with a shortcut to announce the reta. */
@Composable
fun OpenRetaMissingPlayersHint(
    missing: Int,
    texts: ConvocatoriaTexts,
    onAnnounce: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // As in the main section, the texts for open retas are rebuilt only when texts changes.
    val t = remember(texts) { texts.openRetas() }
    Row(
        Modifier.fillMaxWidth()
            .background(colors.surfaces.grouped, OnePadelLayout.cardShape)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("openRetas.hint"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Campaign, contentDescription = null, tint = colors.headers.brand, modifier = Modifier.size(22.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title text is built from the missing count by missingPlayers. The announce link
            // only forwards to onAnnounce.
            Text(t.missingPlayers(missing), color = colors.content.primary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
            Text(t.string(R.string.open_reta_missing_hint), color = colors.content.secondary, style = MaterialTheme.typography.bodySmall)
        }
        OnePadelLinkButton(
            text = t.string(R.string.open_reta_announce),
            onClick = onAnnounce,
            modifier = Modifier.testTag("openRetas.hint.announce"),
        )
    }
}
