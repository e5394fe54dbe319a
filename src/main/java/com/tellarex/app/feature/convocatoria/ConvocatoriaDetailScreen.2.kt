package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.CreationExtras
import com.tellarex.app.AppContainer
import com.tellarex.app.ui.components.LocalOnePadelManualEntryContext
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ManualEntryContext

/**
 * Copies the four navigation fields into the core route type. The full name is needed because it
 * shares its simple name with this receiver type.
 */
private fun ConvocatoriaRoute.createViewModel(container: AppContainer, extras: CreationExtras): ConvocatoriaDetailViewModel =
    ConvocatoriaDetailViewModel(
        container = container,
        route = com.tellarex.core.series.ConvocatoriaRoute(
            occurrenceId = occurrenceId,
            shareToken = shareToken,
            title = title,
            isOrganizer = isOrganizer,
        ),
    )

/**
 * These helpers read or write a state holder's current value. Reading inside a composable
 * subscribes that scope to changes.
 */
private fun readSheet(state: MutableState<DetailSheet>): DetailSheet = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Top bar actions: the manage menu, shown to organizers only.
@Composable
private fun RowScope.actionsContent(
    texts: ConvocatoriaTexts,
    sheetState: MutableState<DetailSheet>,
    factsState: State<ConvocatoriaDetailFacts>,
    storeState: State<ConvocatoriaDetailStore.State>,
) {
    // Non-organizers get no top bar actions at all.
    if (factsState.value.isOrganizer) {
        ConvocatoriaManageMenu(
            facts = factsState.value,
            enabled = !storeState.value.isLoading && factsState.value.seriesId != null,
            texts = texts,
            onSelect = { sheetState.value = it },
        )
    }
}

// Provides the manual entry context (organizer name, ownership, share link) to the page.
@Composable
private fun bodyContent(
    texts: ConvocatoriaTexts,
    storeState: State<ConvocatoriaDetailStore.State>,
    factsState: State<ConvocatoriaDetailFacts>,
    model: ConvocatoriaDetailViewModel,
    refreshingState: State<Boolean>,
    sheetState: MutableState<DetailSheet>,
    onBack: () -> Unit,
    onAction: (String, String) -> Unit,
    route: ConvocatoriaRoute,
    canManage: Boolean,
    sheet: DetailSheet,
    editState: MutableState<Boolean>,
    inviteState: State<Boolean>,
    noticeState: MutableState<Boolean>,
    pricesState: State<Boolean>,
    bookingState: State<Boolean>,
    paymentState: State<Boolean>,
    playersState: State<Boolean>,
    messageState: State<Boolean>,
    onSelect: (DetailSheet) -> Unit,
    padding: PaddingValues,
) {
    CompositionLocalProvider(
        LocalOnePadelManualEntryContext provides ManualEntryContext(
            advertisementOrganizerName = storeState.value.occurrenceOrganizer?.firstName,
            isManagingOwnedSeries = factsState.value.isOrganizer,
            shareableLinkText = factsState.value.invite?.linkText.takeIf { factsState.value.isOrganizer },
        ),
    ) {
        // State holders are passed on unread, so each value is read where it is used rather than
        // here.
        pageContent(model, refreshingState, padding, texts, sheetState, factsState, onBack, onAction, route, canManage, sheet, editState, inviteState, noticeState, storeState, pricesState, bookingState, paymentState, playersState, messageState, onSelect)
    }
}

// Full-size pull-to-refresh box around the page column.
@Composable
private fun pageContent(
    model: ConvocatoriaDetailViewModel,
    refreshingState: State<Boolean>,
    padding: PaddingValues,
    texts: ConvocatoriaTexts,
    sheetState: MutableState<DetailSheet>,
    factsState: State<ConvocatoriaDetailFacts>,
    onBack: () -> Unit,
    onAction: (String, String) -> Unit,
    route: ConvocatoriaRoute,
    canManage: Boolean,
    sheet: DetailSheet,
    editState: MutableState<Boolean>,
    inviteState: State<Boolean>,
    noticeState: MutableState<Boolean>,
    storeState: State<ConvocatoriaDetailStore.State>,
    pricesState: State<Boolean>,
    bookingState: State<Boolean>,
    paymentState: State<Boolean>,
    playersState: State<Boolean>,
    messageState: State<Boolean>,
    onSelect: (DetailSheet) -> Unit,
) {
    // The spinner follows refreshingState, not the store's loading flag. A pull calls
    // model.refresh.
    PullToRefreshBox(
        isRefreshing = refreshingState.value,
        onRefresh = model::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        OnePadelPage(padding = padding, spacing = 22.dp) {
            pageColumnContent(texts, sheetState, model, factsState, onBack, onAction, route, canManage, sheet, editState, inviteState, noticeState, storeState, pricesState, bookingState, paymentState, playersState, messageState, onSelect)
        }
    }
}
