/*
 * Shows the detail page of one open reta and lets the player request, cancel or follow their place
 * in it. The screen reads three flows from OpenRetasViewModel: state (retas, faces, error), trips
 * (estimates by reta id) and location. It passes slices of them to private composables for the
 * header, places, cost, actions and distance dialog. Two remembered values are shared between the
 * page and the dialog: requestingSpot drives the request button's loading state and pendingDialog
 * decides whether DistanceDialog is shown. A request either goes straight to model.requestSpot or
 * first sets pendingDialog, and each dialog button clears pendingDialog before it acts.
 */
package com.tellarex.app.feature.play

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.ConvocatoriaCardContent
import com.tellarex.app.feature.convocatoria.card
import com.tellarex.app.feature.convocatoria.ConvocatoriaCardSummary
import com.tellarex.app.feature.convocatoria.ConvocatoriaDetailsSection
import com.tellarex.app.feature.convocatoria.ConvocatoriaPlaceCircle
import com.tellarex.app.feature.convocatoria.PlaceCircleKind
import com.tellarex.app.feature.convocatoria.rememberConvocatoriaTexts
import com.tellarex.app.platform.openretas.OpenRetasPermissionHost
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDialogTitle
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelOverline
import com.tellarex.app.ui.components.OnePadelOverlineTone
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.series.OpenReta
import com.tellarex.core.series.OpenRetaEntryMode
import com.tellarex.core.series.OpenRetaFace
import com.tellarex.core.series.OpenRetaTrip
import com.tellarex.core.series.OpenRetasLocationModel

import java.time.Instant

/**
 * Detail of an open reta for a player: header, places, site details,
 * court cost and the request action. Requesting a spot first checks the
 * trip estimate; when it is missing or far, a distance dialog asks before
 * the request goes out.
 */
@Composable
fun OpenRetaDetailScreen(retaId: String, onBack: () -> Unit) {
    // The container is handed to the viewModel factory lambda, which runs only when no
    // OpenRetasViewModel exists yet for this owner, so later recompositions reuse the same model.
    val container = rememberAppContainer()
    val model = viewModel { OpenRetasViewModel(container) }
    val convocatoriaTexts = rememberConvocatoriaTexts()
    // Keyed on convocatoriaTexts, so openRetas() is built again only when that texts object
    // changes, not on every recomposition.
    val texts = remember(convocatoriaTexts) { convocatoriaTexts.openRetas() }
    // These three collections are lifecycle-aware, so the page stops collecting while it is not at
    // least started and catches up when it resumes.
    val state by model.state.collectAsStateWithLifecycle()
    val trips by model.trips.collectAsStateWithLifecycle()
    val location by model.location.collectAsStateWithLifecycle()
    val colors = OnePadelTheme.colors
    // Null until the state holds this id, which is the case the spinner below covers.
    val reta = state.reta(retaId)
    // With no faces loaded yet, the list is empty, so the places card shows only the free circles
    // and no hidden note.
    val faces = state.faces[retaId].orEmpty()

    // Set to true just before requestSpot and back to false in its completion callback; both
    // request paths below follow this same pattern.
    var requestingSpot by remember { mutableStateOf(false) }
    // The dialog shows the check captured when the request was tapped.
    var pendingDialog by remember { mutableStateOf<DistanceCheck?>(null) }

    // Keyed on retaId, so faces load once per id and again only when the id changes, not on each
    // recomposition.
    LaunchedEffect(retaId) { model.loadFaces(retaId) }
    // Placed outside the page content, so it is composed whether or not the reta has loaded yet.
    OpenRetasPermissionHost()

    OnePadelScreen(title = texts.detailTitle, onBack = onBack) { padding ->
        OnePadelPage(modifier = Modifier.testTag("openRetas.detail"), padding = padding) {
            if (reta == null) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = colors.details.icon) }
                // This leaves only the page lambda; the dialog block after OnePadelScreen still
                // runs and does its own null check on reta.
                return@OnePadelPage
            }
            // May be null when no estimate exists for this reta; Header passes it on to the tags
            // as is.
            val trip = trips[reta.id]

            Header(
                reta,
                trip,
                texts,
                convocatoriaTexts.card(
                    reta.cardModel(convocatoriaTexts.dialect, Instant.now(), convocatoriaTexts.zone),
                ),
            )
            PlacesCard(reta, faces, texts)
            // The details section appears only for a non-null site that is not empty; it is given
            // false and a no-op callback.
            reta.site?.takeUnless { it.isEmpty }?.let { site ->
                ConvocatoriaDetailsSection(site, false, convocatoriaTexts) {}
            }
            // A blank or null cost string hides the whole cost card rather than showing it empty.
            reta.courtCost?.takeIf { it.isNotEmpty() }?.let { CostCard(it, texts) }

            // Without a trip estimate, or when the court is far, ask first
            // through the distance dialog instead of requesting right away.
            val requestClick: () -> Unit = {
                val current = trips[reta.id]
                when {
                    // Example: with no entry in trips for this id, tapping opens the dialog in its
                    // Unknown form and no request is sent.
                    current == null -> pendingDialog = DistanceCheck.Unknown
                    // The trip is copied into Far so the dialog keeps showing that estimate even
                    // if trips changes while it is open.
                    current.isFar -> pendingDialog = DistanceCheck.Far(current)
                    else -> {
                        requestingSpot = true
                        // Only a known, near trip reaches this branch and sends the request
                        // without asking.
                        model.requestSpot(reta.id) { requestingSpot = false }
                    }
                }
            }

            // The request click handler passes through here; cancel goes straight to the model
            // with no confirmation step.
            Actions(
                reta = reta,
                texts = texts,
                working = requestingSpot,
                onRequest = requestClick,
                onCancel = { model.cancelRequest(reta.id) },
            )

            // Any error in the shared state shows below the actions, worded by
            // convocatoriaTexts.error.
            state.error?.let {
                OnePadelStatusLabel(
                    text = convocatoriaTexts.error(it),
                    icon = Icons.Rounded.Warning,
                    modifier = Modifier.testTag("openRetas.error"),
                    kind = OnePadelStatusKind.Error,
                )
            }
        }
    }

    // The dialog sits outside the screen scaffold; if reta is null it is skipped while
    // pendingDialog stays set. Request anyway clears the dialog and sends the request without
    // checking the distance again, using the same requestingSpot pattern as the direct path.
    pendingDialog?.let { check ->
        DistanceDialog(
            check = check,
            reta = reta ?: return@let,
            texts = texts,
            location = location,
            onRequestAnyway = {
                pendingDialog = null
                requestingSpot = true
                model.requestSpot(reta.id) { requestingSpot = false }
            },
            onUseMyLocation = {
                // Close the dialog, then ask for the device location.
                pendingDialog = null
                model.useMyLocation()
            },
            onDismiss = { pendingDialog = null },
        )
    }
}

/**
 * Builds the top block. The overline switches text, icon and tone only on CONFIRMED. A summary
 * card and tags follow, then an organizer row that appears only when both the organizer and its
 * first name are non-null. That row reads "you organize" when myPlace is ORGANIZER and otherwise
 * the organizes label followed by the name.
 */
@Composable
private fun Header(
    reta: OpenReta,
    trip: OpenRetaTrip?,
    texts: OpenRetasTexts,
    content: ConvocatoriaCardContent,
) {
    val colors = OnePadelTheme.colors
    val mine = reta.myPlace == OpenReta.MyPlace.CONFIRMED
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OnePadelOverline(
            text = if (mine) texts.string(R.string.open_reta_inside) else texts.detailTitle,
            icon = if (mine) Icons.Rounded.Verified else Icons.Rounded.RadioButtonUnchecked,
            tone = if (mine) OnePadelOverlineTone.Favor else OnePadelOverlineTone.Brand,
        )
        ConvocatoriaCardSummary(content)
        OpenRetaTags(reta = reta, texts = texts, trip = trip)
        val organizer = reta.organizer
        val organizerName = organizer?.firstName
        // Both checks are needed, because an organizer without a first name would otherwise print
        // the label with a missing name.
        if (organizer != null && organizerName != null) {
            // mergeDescendants makes accessibility services read the circle and the text as one
            // item.
            Row(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ConvocatoriaPlaceCircle(PlaceCircleKind.Person(organizer), size = 28.dp)
                Text(
                    text = if (reta.myPlace == OpenReta.MyPlace.ORGANIZER) texts.youOrganize
                    else "${texts.string(R.string.open_reta_organizes)} $organizerName",
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Known faces, then the free places as outlined circles, and a note
 * counting the players who stay hidden.
 */
@Composable
private fun PlacesCard(reta: OpenReta, faces: List<OpenRetaFace>, texts: OpenRetasTexts) {
    val colors = OnePadelTheme.colors
    // Hidden faces are counted here and also drawn as rows below, so each hidden player shows up
    // both as a row and in the note's number.
    val hidden = faces.count { it.hidden }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OnePadelSectionHeader(
            title = texts.string(R.string.open_reta_places),
            trailing = {
                Text(
                    text = texts.placesCount(taken = reta.taken, capacity = reta.capacity),
                    color = colors.content.secondary,
                    style = tabular(
                        MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    ),
                )
            },
        )

        OnePadelCard(
            modifier = Modifier.testTag("openRetas.places"),
            padding = 16.dp,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows follow the order of the faces list as the model gives it; they are not
                // sorted here.
                faces.forEach { face ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .semantics(mergeDescendants = true) {},
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A hidden face gets a generic icon and label, so its name and picture are
                        // never rendered.
                        if (face.hidden) {
                            Icon(
                                imageVector = Icons.Rounded.Person,
                                contentDescription = null,
                                tint = colors.details.icon,
                                modifier = Modifier.size(28.dp),
                            )
                            Text(
                                text = texts.string(R.string.open_reta_hidden_player),
                                color = colors.content.secondary,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        } else {
                            ConvocatoriaPlaceCircle(
                                kind = PlaceCircleKind.Person(face.face),
                                size = 28.dp,
                            )
                            // A missing first name renders as an empty label next to the circle
                            // instead of failing.
                            Text(
                                text = face.face.firstName.orEmpty(),
                                color = colors.content.primary,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
                // One outlined circle per free place; example: free = 2 draws two rows, and free =
                // 0 or less draws none, since repeat skips non-positive counts.
                repeat(reta.free) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .semantics(mergeDescendants = true) {},
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier.size(28.dp)
                                .border(
                                    width = 1.dp,
                                    color = colors.appointment.faceBorder,
                                    shape = CircleShape,
                                ),
                        )
                        Text(
                            text = texts.string(R.string.open_reta_free),
                            color = colors.content.secondary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                // Example: faces with one hidden entry give one hidden row plus hiddenNote(1);
                // with no hidden faces the note is left out.
                if (hidden > 0) {
                    Text(
                        text = texts.hiddenNote(hidden),
                        color = colors.content.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Court cost as the organizer wrote it, with a hint below. */
@Composable
private fun CostCard(cost: String, texts: OpenRetasTexts) {
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OnePadelSectionHeader(
            title = texts.string(R.string.open_reta_court_cost),
        )
        OnePadelCard(padding = 16.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The cost text is shown exactly as stored, without parsing or currency
                // formatting.
                Text(
                    text = cost,
                    color = colors.content.primary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = texts.string(R.string.open_reta_court_cost_hint),
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Chooses the controls from reta.myPlace. The when covers five values: ORGANIZER gets nothing,
 * NONE gets the request button and hint, REQUESTED gets a disabled status button and a cancel
 * link, and CONFIRMED and WAITLISTED get status labels only.
 */
@Composable
private fun Actions(
    reta: OpenReta,
    texts: OpenRetasTexts,
    working: Boolean,
    onRequest: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (reta.myPlace) {
            // The organizer cannot request a place in their own reta, so no control is drawn.
            OpenReta.MyPlace.ORGANIZER -> Unit

            OpenReta.MyPlace.NONE -> {
                // A full instant reta offers the waiting list instead of a request.
                val instant = reta.entryMode == OpenRetaEntryMode.INSTANT
                // Both labels call the same onRequest, so joining the waiting list also goes
                // through the distance check in the screen.
                OnePadelPrimaryButton(
                    text = texts.string(
                        when {
                            // Example: a full reta with INSTANT entry reads join waitlist, while a
                            // full reta where the organizer confirms still reads request.
                            reta.isFull && instant -> R.string.open_reta_join_waitlist
                            else -> R.string.open_reta_request
                        },
                    ),
                    onClick = onRequest,
                    loading = working,
                    modifier = Modifier.testTag("openRetas.request"),
                )
                // The hint says whether entry is instant or the organizer confirms.
                Text(
                    text = texts.string(
                        if (instant) R.string.open_reta_instant_hint
                        else R.string.open_reta_organizer_confirms,
                    ),
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }

            OpenReta.MyPlace.REQUESTED -> {
                // Disabled with a no-op click; it serves as a status, and the only action is the
                // link below.
                OnePadelSecondaryButton(
                    text = texts.string(R.string.open_reta_requested),
                    onClick = {},
                    enabled = false,
                )
                // Calls onCancel directly, with no dialog or loading state.
                OnePadelLinkButton(
                    text = texts.string(R.string.open_reta_cancel_request),
                    onClick = onCancel,
                    modifier = Modifier.testTag("openRetas.cancelRequest"),
                )
            }

            OpenReta.MyPlace.CONFIRMED -> {
                OnePadelStatusLabel(
                    text = texts.string(R.string.open_reta_inside),
                    icon = Icons.Rounded.Verified,
                    kind = OnePadelStatusKind.Confirmed,
                )
            }

            OpenReta.MyPlace.WAITLISTED -> {
                OnePadelStatusLabel(
                    text = texts.string(R.string.open_reta_waitlisted),
                    icon = Icons.Rounded.HourglassTop,
                    kind = OnePadelStatusKind.Pending,
                )
            }
        }
    }
}

/**
 * Asks before requesting a spot. Far names the venue, the trip estimate
 * and the player's place; Unknown names the reta's place and, when the
 * platform offers it, a button to use the device location.
 */
@Composable
private fun DistanceDialog(
    check: DistanceCheck,
    reta: OpenReta,
    texts: OpenRetasTexts,
    location: OpenRetasLocationModel.State,
    onRequestAnyway: () -> Unit,
    onUseMyLocation: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Used only to decide whether the use-my-location button is offered.
    val unknown = check is DistanceCheck.Unknown
    val title = texts.string(
        if (check is DistanceCheck.Far) R.string.open_reta_far_title
        else R.string.open_reta_unknown_title,
    )
    // Far passes the venue name, which may be null, the captured trip and the player's place name;
    // Unknown passes the reta's place line and whether any location place is set.
    val message = when (check) {
        is DistanceCheck.Far ->
            texts.farMessage(reta.site?.venue?.name, check.trip, location.placeName)
        DistanceCheck.Unknown ->
            texts.unknownMessage(reta.placeLine(), location.place != OpenRetasLocationModel.Place.None)
    }
    // Tapping outside or pressing back calls onDismiss, which in the screen clears pendingDialog
    // just as Cancel does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { OnePadelDialogTitle(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(
                onClick = onRequestAnyway,
                modifier = Modifier.testTag("openRetas.requestAnyway"),
            ) { Text(texts.string(R.string.open_reta_request_anyway)) }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Only offered when the location state allows asking for it.
                if (unknown && location.offersMyLocation) {
                    // The screen closes the dialog before asking for the location, so a new
                    // estimate only counts on the player's next tap.
                    TextButton(onClick = onUseMyLocation) {
                        Text(texts.string(R.string.open_retas_use_my_location))
                    }
                }
                // Cancel sends nothing; the reta stays in its current place state.
                TextButton(onClick = onDismiss) {
                    Text(texts.string(R.string.common_cancel))
                }
            }
        },
    )
}
