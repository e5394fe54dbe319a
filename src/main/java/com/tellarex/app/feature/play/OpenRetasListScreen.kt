/*
 * Shows the open retas screen: a row of period filter chips, a location row, and then a spinner,
 * an empty message or the reta list. The view model is built from the app container and loaded
 * once when the screen enters composition. Its state, trips and needsPlace flows are collected
 * with lifecycle awareness, so the UI recomposes as they emit. While needsPlace is true, a place
 * prompt takes the place of the filters and list. A state error is shown under whichever content
 * is visible, and tapping a reta is passed up through onOpen.
 */
package com.tellarex.app.feature.play

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.feature.convocatoria.rememberConvocatoriaTexts
import com.tellarex.app.platform.openretas.OpenRetasPermissionHost
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.series.OpenReta
import com.tellarex.core.series.OpenRetasPeriod

@Composable
fun OpenRetasListScreen(
    onBack: () -> Unit,
    onOpen: (OpenReta) -> Unit,
) {
    val container = rememberAppContainer()
    // The factory lambda runs only when no view model is stored yet for this owner, so later
    // recompositions reuse the same instance and its loaded data.
    val viewModel: OpenRetasViewModel = viewModel { OpenRetasViewModel(container) }
    val texts = rememberConvocatoriaTexts()
    // The copy bundle is rebuilt only when the texts object changes, not on every recomposition.
    val copy = remember(texts) { texts.openRetas() }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val trips by viewModel.trips.collectAsStateWithLifecycle()
    val needsPlace by viewModel.needsPlace.collectAsStateWithLifecycle()
    val colors = OnePadelTheme.colors
    // Keyed on Unit, so load runs once each time the screen enters composition, not on
    // recomposition; leaving and returning triggers it again.
    LaunchedEffect(Unit) { viewModel.load() }
    OpenRetasPermissionHost()

    OnePadelScreen(
        title = copy.title,
        onBack = onBack,
    ) { padding ->
        OnePadelPage(
            padding = padding,
            modifier = Modifier.testTag("openRetas.all"),
        ) {
            // needsPlace takes priority, so no filters or results are shown until the prompt is
            // resolved.
            if (needsPlace) {
                OpenRetasPlacePrompt(viewModel, copy)
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
                ) {
                    OpenRetasPeriod.entries.forEach { period ->
                        val onClick = remember(viewModel, period) { { viewModel.setPeriod(period) } }
                        FilterChip(
                            selected = state.period == period,
                            onClick = onClick,
                            label = { Text(copy.period(period)) },
                            modifier = Modifier.testTag("openRetas.period.${period.name.lowercase()}"),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = colors.surfaces.grouped,
                                labelColor = colors.content.primary,
                                selectedContainerColor = colors.actions.fill,
                                selectedLabelColor = colors.actions.label,
                            ),
                            border = null,
                        )
                    }
                }

                OpenRetasLocationRow(viewModel, copy)

                when {
                    // The spinner shows only while loading with nothing cached; during a reload
                    // with retas present, the list stays on screen instead.
                    state.isLoading && state.retas.isEmpty() ->
                        Box(Modifier.fillMaxWidth().padding(top = 24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = colors.details.icon)
                        }
                    // This is reached only when not loading, or when loading with retas present
                    // (which is not empty), so the empty message never shows mid-first-load.
                    state.retas.isEmpty() -> Text(
                        copy.empty,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.content.secondary,
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .testTag("openRetas.empty"),
                    )
                    else -> OpenRetasList(
                        retas = state.retas,
                        trips = trips,
                        texts = texts,
                        onOpen = onOpen,
                    )
                }
            }

            // Placed outside the needsPlace branch, so an error is shown under the place prompt as
            // well as under the filters and list.
            state.error?.let {
                OnePadelStatusLabel(
                    text = texts.error(it),
                    icon = Icons.Rounded.Warning,
                    modifier = Modifier.testTag("openRetas.error"),
                    kind = OnePadelStatusKind.Error,
                )
            }
        }
    }
}
