/*
 * Renders a full-width card row that toggles the organizer-only invites setting, with a title, a
 * footer line and a switch. The shown value is a local pending override when one exists, otherwise
 * the caller's isOn. A tap flips the shown value, records it as pending and passes it to save
 * along with a completion callback. The row and switch stay disabled until that callback clears
 * the pending value. The callback's Boolean argument is ignored, so afterwards the row shows
 * whatever isOn the caller then supplies.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.onePadelSwitchColors
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * Toggle row for the organizer-only invites setting. While a save is pending the row shows the
 * requested value and stays locked until [save] reports completion.
 */
@Composable
fun ConvocatoriaInviteOnlyToggle(
    isOn: Boolean,
    save: (Boolean, (Boolean) -> Unit) -> Unit,
) {
    val c = OnePadelTheme.colors
    // Null means no save is in flight; remember keeps it across recompositions, but it is dropped
    // if the row leaves composition.
    var pendingLocal by remember { mutableStateOf<Boolean?>(null) }
    // Example: isOn is false and the user taps, so pendingLocal becomes true and the row shows on
    // at once. If the callback fires while isOn is still false, the row reverts to off.
    val activeOn = pendingLocal ?: isOn
    // Locking blocks a second tap from starting an overlapping save before the first completes.
    val locked = pendingLocal != null
    // Merged semantics report activeOn on the row, so accessibility services see one switch with
    // the shown state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surfaces.grouped, OnePadelLayout.cardShape)
            .semantics(mergeDescendants = true) { this.toggleableState = ToggleableState(activeOn) }
            .clickable(
                enabled = !locked,
                role = Role.Switch,
                onClick = {
                    val next = !activeOn
                    pendingLocal = next
                    save(next) { pendingLocal = null }
                },
            )
            .testTag("convocatoria.invitesOrganizerOnly")
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the leftover width, which keeps the switch pinned to the
        // end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.convocatoria_invites_organizer_only),
                style = MaterialTheme.typography.bodyLarge,
                color = c.content.primary,
            )
            Text(
                text = stringResource(R.string.convocatoria_invites_organizer_only_footer),
                style = MaterialTheme.typography.bodySmall,
                color = c.content.secondary,
            )
        }
        // La fila capta el clic en todo el ancho; el Switch no tiene onCheckedChange propio
        // para que el toque no se procese dos veces.
        Switch(
            checked = activeOn,
            onCheckedChange = null,
            enabled = !locked,
            colors = onePadelSwitchColors(),
        )
    }
}
