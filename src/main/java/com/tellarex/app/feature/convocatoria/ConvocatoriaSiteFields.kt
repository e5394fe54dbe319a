/*
 * Renders the site section of a convocatoria editor in Jetpack Compose: a venue field that drives
 * a place search, a suggestion list, address and map-pin controls once a venue exists, and a notes
 * field with a length counter. Data flows one way. Each edit builds a new ConvocatoriaSiteDraft
 * through its edit methods and passes it to onDraftChange. Typed venue text goes to
 * ConvocatoriaPlaceSearch, whose state flow is collected back into the suggestion list. FieldBox
 * and PlainField are the shared row container and text input used by every field, and local UI
 * state (focus, the row being resolved, the open map sheet) lives in remember blocks.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.EditLocation
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelTextField
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.backend.ConvocatoriaSiteRule
import com.tellarex.core.backend.ConvocatoriaSiteText
import com.tellarex.core.series.ConvocatoriaPlaceSearch
import com.tellarex.core.series.ConvocatoriaSiteDraft

import kotlinx.coroutines.launch

/**
 * Site fields of a convocatoria: the venue name with live place suggestions, the
 * address and map pin once a venue is set, and the notes with a length counter.
 * Picking a suggestion resolves it and fills the draft from the resolved place,
 * falling back to the suggestion's title.
 */
@Composable
fun ConvocatoriaSiteFields(
    draft: ConvocatoriaSiteDraft,
    onDraftChange: (ConvocatoriaSiteDraft) -> Unit,
    search: ConvocatoriaPlaceSearch,
    texts: ConvocatoriaTexts,
) {
    val colors = OnePadelTheme.colors
    // Collected with the lifecycle, so search results stop updating while the screen is below
    // STARTED and the latest value is read again on return.
    val searchState by search.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Only the venue field writes this, through its onFocusChanged modifier, so it reflects venue
    // focus alone.
    var fieldFocused by remember { mutableStateOf(false) }
    // Holds the id of the suggestion whose resolve call is in flight, so only that row shows a
    // spinner; null when nothing is resolving.
    var resolvingId by remember { mutableStateOf<Int?>(null) }
    var showMapPin by remember { mutableStateOf(false) }
    val liveLine = ConvocatoriaSiteText.line(draft.name)
    // The suggestion panel needs both focus and a non-null line from the name; an empty or blank
    // name presumably yields null and hides the panel even while focused.
    val searching = fieldFocused && liveLine != null
    val hasVenue = draft.hasVenue

    // The sheet exists only while showMapPin is true. Its query prefers the address line, then the
    // name line, then an empty string, and onPick copies the coordinate into the draft captured at
    // this composition.
    if (showMapPin) {
        ConvocatoriaMapPinSheet(
            initial = draft.coordinate,
            query = ConvocatoriaSiteText.line(draft.address) ?: ConvocatoriaSiteText.line(draft.name).orEmpty(),
            texts = texts,
            onPick = { onDraftChange(draft.copy(coordinate = it)) },
            onDismiss = { showMapPin = false },
        )
    }

    // Spaces the venue block and the notes block 24dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        // Venue + live results + "use as typed" command.
        ConvocatoriaField(label = texts.string(R.string.convocatoria_site_venue_label)) {
            FieldBox {
                Icon(
                    Icons.Rounded.Search,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.details.icon,
                )
                // Each keystroke updates the draft and also sends the raw text to search.update,
                // so the query follows the name exactly. The IME Done action clears the search,
                // and PlainField then drops focus.
                PlainField(
                    value = draft.name,
                    onValueChange = { onDraftChange(draft.editName(it)); search.update(it) },
                    placeholder = texts.string(R.string.convocatoria_site_venue_placeholder),
                    label = texts.string(R.string.convocatoria_site_venue_label),
                    testTag = "site.venue",
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { fieldFocused = it.isFocused },
                    capitalization = KeyboardCapitalization.Words,
                    onDone = { search.clear() },
                )
                // The clear button appears only when there is a name; it resets the venue through
                // clearVenue and empties the search so stale suggestions do not remain.
                if (draft.name.isNotEmpty()) {
                    IconButton(
                        onClick = {
                            onDraftChange(draft.clearVenue())
                            search.clear()
                        },
                        modifier = Modifier.testTag("site.venue.clear"),
                    ) {
                        Icon(
                            Icons.Rounded.Cancel,
                            contentDescription = texts.string(R.string.convocatoria_site_remove_venue),
                            tint = colors.details.icon,
                        )
                    }
                }
            }

            if (searching) {
                Column(verticalArrangement = Arrangement.Top, modifier = Modifier.padding(horizontal = 4.dp)) {
                    // Suggestions take precedence over the failure message. If the list is empty
                    // and the search has not failed, only the use-as-typed row below is shown.
                    if (searchState.suggestions.isNotEmpty()) {
                        Text(
                            texts.string(R.string.convocatoria_site_suggestions_header)
                                .uppercase(texts.locale),
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                            color = colors.details.metadata,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                        // Each row merges its descendants for accessibility so title and subtitle
                        // are read as one item, and its test tag embeds the suggestion id.
                        searchState.suggestions.forEach { suggestion ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Set before launching so the spinner shows on the next
                                        // frame, not after the resolve call returns.
                                        resolvingId = suggestion.id
                                        // Runs in the remembered scope, so the resolve is
                                        // cancelled if this composable leaves composition.
                                        scope.launch {
                                            val place = search.resolve(suggestion)
                                            // A resolved place fills the draft through apply; a
                                            // null result keeps only the suggestion title as the
                                            // name. Either way it builds on the draft captured
                                            // when this row was composed.
                                            onDraftChange(
                                                place?.let { draft.apply(it) } ?: draft.editName(suggestion.title),
                                            )
                                            // Cleared after the draft update so the spinner stays
                                            // visible for the whole resolve.
                                            resolvingId = null
                                            search.clear()
                                            // Dropping focus sets fieldFocused to false, which
                                            // sets searching to false and removes the panel.
                                            focusManager.clearFocus()
                                        }
                                    }
                                    .semantics(mergeDescendants = true) {}
                                    .testTag("site.suggestion.${suggestion.id}")
                                    .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
                                    .padding(vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Rounded.Place, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.details.icon)
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                    Text(
                                        suggestion.title,
                                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                                        color = colors.content.primary,
                                    )
                                    // A suggestion with an empty subtitle shows only its title
                                    // line.
                                    if (suggestion.subtitle.isNotEmpty()) {
                                        Text(
                                            suggestion.subtitle,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = colors.content.secondary,
                                        )
                                    }
                                }
                                // Only the row whose resolve is running shows a spinner. Tapping
                                // another row while one resolves moves the spinner to the new row.
                                if (resolvingId == suggestion.id) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp,
                                        color = colors.details.icon,
                                    )
                                }
                            }
                            // A divider follows every suggestion, including the last one before
                            // the use-as-typed row.
                            OnePadelDivider()
                        }
                    } else if (searchState.failed) {
                        Text(
                            texts.string(R.string.convocatoria_site_search_failed),
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.content.secondary,
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                    }
                    // Keeps the typed name unchanged in the draft; choosing it only ends the
                    // search and releases focus.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                search.clear()
                                focusManager.clearFocus() // dismiss the keyboard
                            }
                            .testTag("site.useTyped")
                            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.TextFields, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.content.link)
                        // liveLine is non-null here because this row is composed only inside the
                        // searching branch, and searching requires liveLine != null.
                        Text(
                            texts.string(R.string.convocatoria_site_use_as_typed, liveLine!!),
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                            color = colors.content.link,
                        )
                    }
                }
            }

            // Address and pin controls appear only once the draft reports a venue, so clearing the
            // venue hides them.
            if (hasVenue) {
                // Address box.
                FieldBox {
                    PlainField(
                        value = draft.address,
                        onValueChange = { onDraftChange(draft.editAddress(it)) },
                        placeholder = texts.string(R.string.convocatoria_site_address_placeholder),
                        label = texts.string(R.string.convocatoria_site_address_label),
                        testTag = "site.address",
                        modifier = Modifier.weight(1f),
                        singleLine = false,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Pin status.
                val pinned = draft.coordinate != null
                // The pinned flag above drives the icon and the text together. For example, a null
                // coordinate shows LocationOff with the not-pinned string.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.testTag("site.pinned"),
                ) {
                    Icon(
                        if (pinned) Icons.Rounded.Place else Icons.Rounded.LocationOff,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.details.icon,
                    )
                    // The same flag also chooses the link label below, adjust or mark on map.
                    Text(
                        texts.string(if (pinned) R.string.convocatoria_site_pinned else R.string.convocatoria_site_not_pinned),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.content.secondary,
                    )
                }
                // Clearing focus also sets fieldFocused to false and closes the suggestion panel,
                // and search.clear empties results, so nothing from the venue search remains
                // behind the sheet.
                OnePadelLinkButton(
                    text = texts.string(
                        if (pinned) R.string.convocatoria_site_adjust_on_map else R.string.convocatoria_site_mark_on_map,
                    ),
                    onClick = {
                        focusManager.clearFocus() // drop the keyboard before presenting the sheet
                        search.clear()
                        showMapPin = true
                    },
                    icon = Icons.Rounded.EditLocation,
                    modifier = Modifier.testTag("site.pin"),
                )

            }
        }

        // Notes, with a 500-character counter.
        ConvocatoriaField(label = texts.string(R.string.convocatoria_site_notes_label)) {
            FieldBox {
                // Multi-line with three visible lines minimum. Because singleLine is false,
                // PlainField gives it the Default IME action rather than Done.
                PlainField(
                    value = draft.notes,
                    onValueChange = { onDraftChange(draft.editNotes(it)) },
                    placeholder = texts.string(R.string.convocatoria_site_notes_placeholder),
                    label = texts.string(R.string.convocatoria_site_notes_label),
                    testTag = "site.notes",
                    modifier = Modifier.weight(1f),
                    singleLine = false,
                    minLines = 3,
                    capitalization = KeyboardCapitalization.Sentences,
                )
            }
            val notesLength = draft.notesLength
            // The check is strictly greater than, so a count equal to MAX_NOTES_LENGTH still shows
            // in normal style. One character more switches to bold and the error color. The notes
            // are not truncated here; the counter only signals the overflow.
            val overCap = notesLength > ConvocatoriaSiteRule.MAX_NOTES_LENGTH
            // The spoken form is built from the same two numbers as the visible counter, so screen
            // readers hear a sentence rather than a bare slash-separated pair.
            val spoken = texts.string(
                R.string.convocatoria_site_notes_counter_spoken,
                notesLength,
                ConvocatoriaSiteRule.MAX_NOTES_LENGTH,
            )
            // Tabular figures keep digit widths equal, so the end-aligned counter does not shift
            // sideways as the count changes.
            Text(
                "$notesLength/${ConvocatoriaSiteRule.MAX_NOTES_LENGTH}",
                style = tabular(
                    MaterialTheme.typography.bodySmall.copy(
                        fontWeight = if (overCap) FontWeight.Bold else FontWeight.Normal,
                    ),
                ),
                color = if (overCap) colors.states.error else colors.details.metadata,
                modifier = Modifier.fillMaxWidth().testTag("site.notes.counter").semantics {
                    // Replaces the visible text for accessibility with the spoken string built
                    // above.
                    contentDescription = spoken
                },
                textAlign = TextAlign.End,
            )
        }
    }
}

/** The raised box a field row sits in. */
@Composable
fun FieldBox(content: @Composable RowScope.() -> Unit) {
    // Enforces the minimum touch-target height and paints the raised surface clipped to the
    // control shape. The end padding is smaller than the start padding, leaving less gap after a
    // trailing icon button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = OnePadelLayout.minTouchTarget)
            .background(OnePadelTheme.colors.surfaces.raised, OnePadelLayout.controlShape)
            .padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Runs in RowScope, so callers can give their field weight(1f) to fill the space left by
        // icons and buttons.
        content()
    }
}

/** A text input inside a [FieldBox], described to accessibility by its label. */
@Composable
fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    label: String,
    testTag: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    onDone: () -> Unit = {},
) {
    // Read here so the Done action can release focus after the caller's callback without each
    // caller passing a focus manager.
    val focus = LocalFocusManager.current
    // The caller's modifier gets the test tag and a contentDescription set to the label, so the
    // field is described even when the placeholder is hidden. Done is offered only for single-line
    // fields; multi-line fields use the Default IME action.
    OnePadelTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        modifier = modifier.testTag(testTag).semantics { contentDescription = label },
        textModifier = Modifier.padding(vertical = 12.dp),
        textStyle = style,
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            imeAction = if (singleLine) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone(); focus.clearFocus() }),
        placeholderAlignment = Alignment.TopStart,
    )
}
