/*
 * Shows a fullscreen dialog where the user pans a map under a fixed centered pin, and returns the
 * camera's target as the venue coordinate. The camera starts on the initial coordinate at ZOOM, or
 * on (0,0) at zoom 1 when there is none. In that case a one-shot effect tries a place lookup of
 * the query, then the OpenRetas location, and moves the camera to whichever resolves first. A
 * saveable flag stops that lookup from running again after rotation. The use button reads the
 * camera target and passes it to onPick only when it is valid, then closes the dialog.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.ConvocatoriaVenue
import com.tellarex.core.series.OpenRetaVenueLocator

/**
 * Picker fullscreen para fijar la ubicación exacta del espacio.
 *
 * La cámara se retiene en un `rememberSaveable` para sobrevivir a cambios de configuración mientras
 * el usuario afina el pin. Al abrir sin pin se centra en el lugar buscado o, si no se encuentra, en
 * la localidad de OpenRetas.
 */
@Composable
internal fun ConvocatoriaMapPinSheet(
    initial: ConvocatoriaVenue.Coordinate?,
    query: String,
    texts: ConvocatoriaTexts,
    onPick: (ConvocatoriaVenue.Coordinate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The container supplies both the venue locator and the OpenRetas location that the centering
    // effect reads below.
    val container = rememberAppContainer()
    val colors = OnePadelTheme.colors

    // Starting pin position, captured once for the lifetime of the sheet.
    val mapStart = remember {
        // Null when there is no initial coordinate; this picks the start zoom and decides whether
        // the lookup runs. For example, initial (40.4, -3.7) opens at that point with zoom 16, and
        // the effect returns at once.
        initial?.let { LatLng(it.latitude, it.longitude) }
    }
    // rememberSaveable keeps the pan/zoom the user settled on across rotation.
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState().apply {
            // Without a pin, the camera shows a world view at (0,0) with zoom 1 until the lookup
            // moves it.
            position = CameraPosition.fromLatLngZoom(
                mapStart ?: LatLng(0.0, 0.0),
                if (mapStart != null) ZOOM else 1f,
            )
        }
    }

    // Survives rotation so the opening lookup does not move the camera a second time.
    val initialCenteringDone = rememberSaveable { mutableStateOf(false) }
    // The Unit key runs this once each time the sheet enters composition; the saved flag covers a
    // recreated composition.
    LaunchedEffect(Unit) {
        // A given pin or an earlier centering means the camera must keep the position it already
        // has.
        if (mapStart != null || initialCenteringDone.value) return@LaunchedEffect
        // 1) place lookup of the venue text; 2) else fall back to the OpenRetas location;
        //    if that also misses, leave the camera on the neutral start.
        val trimmedQuery = query.trim()
        // Only an OpenRetaVenueLocator can resolve the text; a blank query or any other locator
        // type gives null. The trimmed query fills both ConvocatoriaVenue arguments.
        val venueCoordinate = container.openRetasLocator.let { locator ->
            val venueLocator = locator as? OpenRetaVenueLocator
            if (trimmedQuery.isNotEmpty() && venueLocator != null) {
                venueLocator.coordinate(ConvocatoriaVenue(trimmedQuery, trimmedQuery))
            } else {
                null
            }
        }
        // The place coordinate is destructured by position, so its first component must be
        // latitude and its second longitude.
        val fallbackCoordinate = venueCoordinate ?: container.openRetas.location.state.value.place.coordinate?.let { (latitude, longitude) ->
            ConvocatoriaVenue.Coordinate(latitude = latitude, longitude = longitude)
        }
        if (fallbackCoordinate != null) {
            // move jumps without animation and applies ZOOM, whichever source produced the
            // coordinate.
            cameraPositionState.move(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(fallbackCoordinate.latitude, fallbackCoordinate.longitude),
                    ZOOM,
                ),
            )
        }
        // Set even when both lookups miss, so a rotation after a miss does not retry and the
        // camera stays on the neutral start.
        initialCenteringDone.value = true
    }

    // Turning off the platform default width lets the dialog span the screen, and
    // decorFitsSystemWindows false lets the map draw under the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The target is read at click time, so it reflects the latest pan. An invalid coordinate
        // does nothing and leaves the dialog open. The trailing Unit gives the lambda the () ->
        // Unit type that onClick expects.
        val use = {
            val center = cameraPositionState.position.target
            val coordinate = ConvocatoriaVenue.Coordinate(latitude = center.latitude, longitude = center.longitude)
            if (coordinate.isValid) {
                // onPick runs before onDismiss, so the caller has the coordinate before the sheet
                // closes.
                onPick(coordinate)
                onDismiss()
            }
            Unit
        }
        OnePadelScreen(
            title = texts.string(R.string.convocatoria_site_pin_title),
            onBack = onDismiss,
            closeTestTag = "site.pin.cancel",
            bottomBar = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = OnePadelLayout.pageMargin, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    OnePadelDivider()
                    Text(
                        text = texts.string(R.string.convocatoria_site_pin_hint),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.content.secondary,
                    )
                    OnePadelPrimaryButton(
                        text = texts.string(R.string.convocatoria_site_pin_use),
                        onClick = use,
                        modifier = Modifier.testTag("site.pin.use"),
                    )
                }
            },
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // With the toolbar and zoom buttons off, gestures are the only way to move the
                // camera.
                GoogleMap(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("site.pin.map"),
                    cameraPositionState = cameraPositionState,
                    uiSettings = MapUiSettings(mapToolbarEnabled = false, zoomControlsEnabled = false),
                )
                // Centered, non-interactive pin — the camera pans beneath it.
                Icon(
                    imageVector = Icons.Rounded.Place,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center).size(44.dp)
                        .offset(y = (-22).dp)
                        .shadow(0.dp)
                        .semantics { hideFromAccessibility() },
                    tint = colors.actions.selection,
                )
            }
        }
    }
}

/**
 * Shared by the initial pin and the looked-up centering; the start with no coordinate uses 1f
 * instead.
 */
private const val ZOOM = 16f
