package com.tellarex.app.feature.play

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.ConvocatoriaCardRow
import com.tellarex.app.feature.convocatoria.ConvocatoriaTexts
import com.tellarex.app.feature.convocatoria.card
import com.tellarex.app.feature.convocatoria.rememberConvocatoriaTexts
import com.tellarex.app.platform.openretas.OpenRetasPermissionHost
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.components.OnePadelTextField
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.core.series.OpenReta
import com.tellarex.core.series.OpenRetaEntryMode
import com.tellarex.core.series.OpenRetaTrip
import com.tellarex.core.series.OpenRetasLocationModel
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Shared views for the open-game board: the row ([OpenRetaRow]) and list used by the home section
 * ([OpenRetasSection]), plus the location controls (the location row, the place prompt and the place picker sheet).
 */

/**
 * The pills for one game: the travel time or the distance (missing ⇒ omitted, never a fake value), and the
 * entry-mode pill (instant or subject to confirmation). `modifier` lets callers indent it under the row.
 */
@Composable
fun OpenRetaTags(
    reta: OpenReta,
    texts: OpenRetasTexts,
    /** The estimated travel time, or null ⇒ the distance pill instead. */
    trip: OpenRetaTrip? = null,
    modifier: Modifier = Modifier,
) {
    // A pill per fact, both the shared [OnePadelStatusLabel]. `FlowRow` wraps the pills so they never overlap on
    // narrow / large-font widths.
    val showPending = reta.entryMode != OpenRetaEntryMode.INSTANT
    // With neither a trip nor a distance, only the entry-mode pill remains.
    val distance = reta.distanceKm
    // The merged semantics make the pills read as one accessibility node rather than separate
    // items.
    FlowRow(
        modifier = modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Prefer the travel-time pill when the trip is known; else the distance pill. Never both.
        if (trip != null) {
            // The travel-time pill warning-tints when the trip is flagged far.
            OnePadelStatusLabel(
                texts.trip(trip),
                Icons.Rounded.LocationOn,
                kind = if (trip.isFar) OnePadelStatusKind.Warning else OnePadelStatusKind.Neutral,
            )
        } else if (distance != null) {
            OnePadelStatusLabel(texts.distance(distance), Icons.Rounded.LocationOn)
        }
        // The entry-mode pill always shows. Any mode other than INSTANT, not just confirm, gets
        // the pending text, icon and tone.
        OnePadelStatusLabel(
            // Instant ⇒ the lightning bolt; confirm ⇒ the raised hand.
            text = if (showPending) texts.string(R.string.open_reta_confirm) else texts.string(R.string.open_reta_instant),
            icon = if (showPending) Icons.Rounded.PanTool else Icons.Rounded.Bolt,
            // A request reads up-front as pending; the instant pill keeps the confirmed tone.
            kind = if (showPending) OnePadelStatusKind.Pending else OnePadelStatusKind.Confirmed,
        )
    }
}

/**
 * One full-width open-game row — a shared [ConvocatoriaCardRow] with the travel/distance and entry-mode pills
 * beneath it, indented past the date column. [trip] decides travel-time vs distance.
 */
@Composable
fun OpenRetaRow(reta: OpenReta, texts: ConvocatoriaTexts, trip: OpenRetaTrip?, onClick: () -> Unit) {
    // The clock is read on each recomposition, so any time-relative text reflects when the row was
    // last composed, not the current moment.
    val content = texts.card(reta.cardModel(texts.dialect, Instant.now(), texts.zone))
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The id is lowercased so the tag does not depend on the id's case, e.g. id "AB12" gives
        // "openRetas.row.ab12".
        ConvocatoriaCardRow(content = content, onClick = onClick, testTag = "openRetas.row.${reta.id.lowercase()}")
        // Indent the pills past the leading date column; on an accessibility text size don't indent.
        OpenRetaTags(
            reta,
            texts.openRetas(),
            trip,
            Modifier.padding(
                start = if (isAccessibilityTextSize()) 0.dp else 70.dp,
                bottom = 10.dp,
            ),
        )
    }
}

/** The grouped open-games board — the nearby retas as [OpenRetaRow]s in one tonal list. */
@Composable
fun OpenRetasList(retas: List<OpenReta>, trips: Map<String, OpenRetaTrip>, texts: ConvocatoriaTexts, onOpen: (OpenReta) -> Unit) {
    // Background comes before padding, so the tonal fill covers the padded area as one grouped
    // block.
    Column(
        modifier =
        Modifier.fillMaxWidth()
            .background(OnePadelTheme.colors.surfaces.grouped, OnePadelLayout.cardShape)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("openRetas.list"),
    ) {
        // Dividers go only between rows, never before the first. With one reta there is no
        // divider.
        retas.forEachIndexed { index, reta ->
            if (index > 0) OnePadelDivider(Modifier.padding(start = 12.dp))
            // Trips are keyed by reta id. A reta with no entry gets null, which falls back to the
            // distance pill.
            OpenRetaRow(reta, texts, trips[reta.id], { onOpen(reta) })
        }
    }
}

/**
 * The location band above the list — a pin, a label, and a **"Cambiar"** link, with a spinner swapped in while
 * locating. Tinted `grouped` so it joins the list into one board. When the model offers the current location, the
 * label itself is the "use my location" action; otherwise it names the chosen place (or the by-date fallback).
 */
@Composable
fun OpenRetasLocationRow(vm: OpenRetasViewModel, texts: OpenRetasTexts) {
    val colors = OnePadelTheme.colors
    val state by vm.location.collectAsStateWithLifecycle()
    // Whether the place picker sheet is open.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().background(colors.surfaces.grouped, OnePadelLayout.controlShape)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The glyph follows only whether a place is None; it does not change while locating.
        Icon(
            // LocationOn without a place, the Place glyph once one is set.
            imageVector = if (state.place == OpenRetasLocationModel.Place.None) Icons.Rounded.LocationOn else Icons.Rounded.Place,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.details.icon,
        )
        when {
            // Two-tone label: the lead-in in the body color, "use my location" in the link color. Tapping it
            // re-locates (disabled while locating); the label merges into one a11y node so it reads as a sentence.
            state.offersMyLocation -> {
                // Clickable comes before the minimum-height modifier, so the tap area includes the
                // enforced touch-target height, not just the text.
                Row(
                    modifier =
                    Modifier.weight(1f).clickable(enabled = !state.isLocating) { vm.useMyLocation() }
                        .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                        .testTag("openRetas.useMyLocation")
                        .semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The " · " separator is part of the first text, so the two-tone label still
                    // reads as one sentence once merged.
                    Text(
                        texts.string(R.string.open_retas_see_nearest) + " · ",
                        color = colors.content.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        texts.string(R.string.open_retas_use_my_location),
                        color = colors.content.link,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            else ->
                Text(
                    text = state.placeName?.let(texts::near) ?: texts.string(R.string.open_retas_by_date),
                    modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                    color = colors.content.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
        }
        // While locating, the spinner replaces "Cambiar", so the place cannot be changed from this
        // row until locating ends.
        if (state.isLocating) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.details.icon,
                strokeWidth = 2.dp,
            )
        } else if (!state.offersMyLocation) {
            // When the row offers "use my location", that label is the action, so "Cambiar" shows only otherwise.
            OnePadelLinkButton(
                text = texts.string(R.string.open_retas_change),
                onClick = { showSheet = true },
                modifier = Modifier.testTag("openRetas.changePlace"),
            )
        }
    }
    // showSheet is saveable, so an open sheet survives recreation. The sheet is composed outside
    // the Row, and dismissing it resets the flag.
    if (showSheet) OpenRetasPlaceSheet(vm, texts) { showSheet = false }
}

/**
 * The location-permission priming card — shown while a place is still needed. Two paths:
 * - **Default**: a "use my location" primary ([OpenRetasViewModel.useMyLocation]) plus a secondary "choose city".
 * - **Denied**: the copy points to system settings, with a primary "choose city" and an "open settings" link.
 */
@Composable
fun OpenRetasPlacePrompt(vm: OpenRetasViewModel, texts: OpenRetasTexts) {
    val colors = OnePadelTheme.colors
    // Used to open this app's system settings page when permission is denied.
    val context = LocalContext.current
    val state by vm.location.collectAsStateWithLifecycle()
    // Only DENIED switches to the settings path; every other permission value gets the default
    // "use my location" path.
    val denied = state.permission == OpenRetasLocationModel.Permission.DENIED
    var showSheet by rememberSaveable { mutableStateOf(false) }
    OnePadelCard(Modifier.testTag("openRetas.prompt"), 16.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Rounded.MyLocation,
                    contentDescription = null,
                    modifier = Modifier.padding(top = 2.dp).size(18.dp),
                    tint = colors.details.icon,
                )
                Text(
                    text = if (denied) texts.placePromptDenied else texts.placePrompt,
                    color = colors.content.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (denied) {
                // Permission denied: choose a city, or open system settings to allow location.
                OnePadelPrimaryButton(
                    text = texts.string(R.string.open_retas_choose_city),
                    onClick = { showSheet = true },
                    modifier = Modifier.testTag("openRetas.prompt.city"),
                )
                // runCatching swallows a failed startActivity, such as no settings screen to
                // handle the intent, so the tap then does nothing instead of crashing. The
                // "package" URI is what lets the details screen open on this app.
                OnePadelLinkButton(
                    text = texts.string(R.string.open_retas_open_settings),
                    onClick = { runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))) } },
                )
            } else {
                OnePadelPrimaryButton(
                    text = texts.string(R.string.open_retas_use_my_location),
                    onClick = vm::useMyLocation,
                    loading = state.isLocating,
                    modifier = Modifier.testTag("openRetas.prompt.location"),
                )
                OnePadelLinkButton(
                    text = texts.string(R.string.open_retas_choose_city),
                    onClick = { showSheet = true },
                    modifier = Modifier.testTag("openRetas.prompt.city"),
                )
            }
        }
    }
    // The sheet is composed after the card, not inside it, so it is not clipped by or laid out
    // within the card.
    if (showSheet) OpenRetasPlaceSheet(vm, texts) { showSheet = false }
}

/**
 * The open-games place picker — search a city/venue to re-anchor, or "use current location". Built on the shared
 * [OnePadelSheet] and the view-model's place search. Picking a suggestion shows a spinner on that row while it
 * resolves, sets the place on [vm], and dismisses.
 */
@Composable
fun OpenRetasPlaceSheet(vm: OpenRetasViewModel, texts: OpenRetasTexts, onDismiss: () -> Unit) {
    val colors = OnePadelTheme.colors
    // Remembered while the sheet is shown, so each opening starts a fresh search.
    val search = remember { vm.placeSearch() }
    val searchState by search.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var query by rememberSaveable { mutableStateOf("") }
    // This uses plain remember, not rememberSaveable, so an in-flight selection is never restored
    // after recreation. The coroutine that would clear it does not survive, and the rows would
    // stay locked.
    val selection = remember { mutableStateOf<Int?>(null) }
    var selectedId by selection
    OnePadelSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = OnePadelLayout.pageMargin)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(texts.string(R.string.open_retas_change_place), color = colors.headers.title, style = MaterialTheme.typography.titleLarge)
            // The search field on a raised surface, with a leading magnifier.
            Row(
                Modifier.fillMaxWidth().background(colors.surfaces.raised, OnePadelLayout.controlShape)
                    .padding(start = 12.dp, end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Search, null, modifier = Modifier.size(20.dp), tint = colors.details.icon)
                // Every keystroke updates both the field's local text and the search, so
                // suggestions track the typed query.
                OnePadelTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        search.update(it)
                    },
                    placeholder = texts.string(R.string.open_retas_search_place),
                    modifier = Modifier.weight(1f).testTag("openRetas.place.search"),
                    textModifier = Modifier.padding(vertical = 12.dp),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Search),
                )
            }
            // "Use my current location": dismisses the sheet and locates.
            Row(
                Modifier.fillMaxWidth()
                    .clickable {
                        // The sheet closes first; the locate request goes to the view-model, so it
                        // runs after the sheet leaves composition.
                        onDismiss()
                        vm.useMyLocation()
                    }
                    .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                    .testTag("openRetas.place.current")
                    .semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.MyLocation, null, modifier = Modifier.size(18.dp), tint = colors.content.link)
                Text(texts.string(R.string.open_retas_use_current), color = colors.content.link, style = MaterialTheme.typography.bodyLarge)
            }
            // Suggestions when there are any; otherwise the failure message if the search failed.
            if (searchState.suggestions.isNotEmpty()) {
                Column {
                    searchState.suggestions.forEach { suggestion ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(enabled = selectedId == null) {
                                    // Set before launching so the spinner shows and further taps
                                    // are blocked on the same frame as the tap.
                                    selectedId = suggestion.id
                                    // Only one suggestion can resolve at a time, because rows are
                                    // disabled while selectedId is set. The trailing lambda clears
                                    // selectedId, re-enabling the rows. The coroutine belongs to
                                    // this sheet's composition scope, so closing the sheet cancels
                                    // it.
                                    scope.launch { resolveOpenRetasPlace(search, suggestion, vm, onDismiss, selection) }
                                }
                                .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                                .testTag("openRetas.place.${suggestion.id}")
                                .semantics(mergeDescendants = true) {}
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.Place, null, modifier = Modifier.size(18.dp), tint = colors.details.icon)
                            Column(Modifier.weight(1f)) {
                                Text(suggestion.title, color = colors.content.primary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                                // An empty subtitle is omitted rather than rendered as a blank
                                // line.
                                if (suggestion.subtitle.isNotEmpty()) {
                                    Text(suggestion.subtitle, color = colors.content.secondary, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            // Only the tapped suggestion's row shows the spinner; the rest stay as
                            // they are.
                            if (selectedId == suggestion.id) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = colors.details.icon,
                                    strokeWidth = 2.dp,
                                )
                            }
                        }
                        // Each suggestion, including the last, is followed by a divider.
                        OnePadelDivider()
                    }
                }
            } else if (searchState.failed) {
                // Suggestions take precedence. The failure message shows only when the list is
                // empty and the search reports failure.
                Text(
                    text = texts.string(R.string.convocatoria_site_search_failed),
                    color = colors.content.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The Play-home open-games section — header (title + "see all") + either the place prompt, or the location band
 * and the grouped open-games board. Hidden while signed out or when there is nothing to show. Tapping a row
 * calls [onOpen]; "see all" calls [onSeeAll].
 */
@Composable
fun OpenRetasSection(onSeeAll: () -> Unit, onOpen: (OpenReta) -> Unit) {
    val container = rememberAppContainer()
    // The view-model is scoped to the hosting owner, so it and its state outlive recompositions of
    // this section.
    val model = viewModel { OpenRetasViewModel(container) }
    val texts = rememberConvocatoriaTexts()
    // Keyed on texts, so the open-games texts are rebuilt only when the convocatoria texts change.
    val openTexts = remember(texts) { texts.openRetas() }
    val state by model.state.collectAsStateWithLifecycle()
    val trips by model.trips.collectAsStateWithLifecycle()
    val needsPlace by model.needsPlace.collectAsStateWithLifecycle()
    val authenticated by model.isAuthenticated.collectAsStateWithLifecycle()

    // Load again whenever the sign-in state changes.
    LaunchedEffect(authenticated) { model.load() }
    // Hosts the location permission request.
    OpenRetasPermissionHost()
    // Hidden while signed out, and when there is nothing to show: no other games while a place is still needed,
    // or no nearby games once a place is known.
    if (!authenticated) return
    // The load effect and the permission host sit above these early returns on purpose, so loading
    // and the permission request keep running while the section is hidden and it can appear once
    // data arrives. While a place is needed, the section hides when there are no other games; once
    // a place is known, it hides when there are no nearby games.
    if (if (needsPlace) !state.hasOthers else state.nearby.isEmpty()) return

    Column(Modifier.testTag("openRetas.section"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OnePadelSectionHeader(
            title = openTexts.sectionTitle,
            subtitle = openTexts.string(R.string.open_retas_section_subtitle),
            trailing = {
                // "See all" stays hidden while a place is still needed (nothing to list yet).
                if (!needsPlace) {
                    OnePadelLinkButton(
                        text = openTexts.string(R.string.open_retas_see_all),
                        onClick = onSeeAll,
                        modifier = Modifier.testTag("openRetas.seeAll"),
                    )
                }
            },
        )
        // needsPlace alone chooses between the priming card and the band plus list. The band and
        // list are never shown together with the prompt.
        if (needsPlace) {
            // No place yet → the priming card.
            OpenRetasPlacePrompt(model, texts = openTexts)
        } else {
            // A place or fix is known — the location band above the nearby games.
            OpenRetasLocationRow(model, texts = openTexts)
            OpenRetasList(state.nearby, trips, texts, onOpen)
        }
    }
}

/** The place label for a reta — venue name and address joined by ", "; null when there's no site or venue, or
 *  both are empty. */
fun OpenReta.placeLine(): String? =
    site?.let { s -> listOfNotNull(s.venue?.name, s.venue?.address).filter { it.isNotEmpty() }.joinToString(", ").ifEmpty { null } }
