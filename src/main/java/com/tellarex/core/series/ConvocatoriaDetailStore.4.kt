package com.tellarex.core.series

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.OccurrenceRegistrationStatus
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.SocialSyncError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore(
    private val client: SeriesSyncClient,
    private val people: ConvocatoriaPeople,
    private val onChanged: () -> Unit,
) {
    companion object {
        /** Recuerda el nombre de cada cuenta del roster (las plazas manuales no cuentan). */
        fun rememberAccounts(roster: List<RemoteOccurrenceRosterEntry>, people: ConvocatoriaPeople) {
            for (entry in roster) {
                if (!entry.isManual) {
                    // Account entries without a person are skipped.
                    val person = entry.person ?: continue
                    people.rememberAccount(person, entry.baseName)
                }
            }
        }
    }

    private val _state = MutableStateFlow(State())

    val state: StateFlow<State> = _state.asStateFlow()

    suspend fun join() {
        register()
        if (isOrganizer) refreshOrganizerView()
    }

    /**
     * La plaza manual (si existe) a nombre de esta persona.
     */
    fun myManualEntry(): RemoteOccurrenceRosterEntry? {
        // Without a known person id, no entry can match.
        val me = people.myPersonId ?: return null
        return _state.value.occurrenceRoster
            .firstOrNull { it.isManual && it.person == me }
    }

    /**
     * Sale de la convocatoria: retira el RSVP vigente y/o el hueco manual propio.
     * Sin plaza propia → no-op.
     */
    suspend fun leave() {
        val current = _state.value
        val myStatus = current.myRegistration?.status
        val fromManual = myManualEntry()
        // Alguna cara de la rejilla está marcada como mía.
        val fromIdentity = current.occurrenceFaces?.any { it.isMe } == true
        // RSVP vigente: se retira y el organizador repinta su vista.
        if (myStatus != null && myStatus != OccurrenceRegistrationStatus.CANCELLED) {
            cancelMyRegistration()
            if (isOrganizer) refreshOrganizerView()
            return
        }
        // Organizador con hueco manual propio → borrarlo ya.
        if (isOrganizer && fromManual != null) {
            removeManualEntry(fromManual)
            return
        }
        // Invitado marcado dentro: sale borrando su plaza por identidad.
        if (!isOrganizer && fromIdentity && leaveMyManualEntry()) return
        // Sin hueco del que salirse.
        if (!fromIdentity) return
        // La plaza sigue ahí: se apunta y retira el RSVP resultante.
        register()
        // If registering leaves no active status, there is nothing to cancel.
        val status = _state.value.myRegistration?.status
        if (status == null || status == OccurrenceRegistrationStatus.CANCELLED) return
        cancelMyRegistration()
    }

    /**
     * Sale borrando la plaza manual propia por identidad. Devuelve true si la
     * salida quedó gestionada, false si la plaza no existe o la función no está
     * desplegada (el caller cae al RSVP).
     */
    private suspend fun leaveMyManualEntry(): Boolean {
        // Stays true unless the entry is missing or the feature is not deployed.
        var handled = true
        var left = false
        run {
            try {
                client.leaveManualEntry(occurrenceId)
            } catch (e: AuthServiceError.Server) {
                if (OccurrenceManualEntryRule.from(e.reason) !=
                    OccurrenceManualEntryRule.ENTRY_NOT_FOUND
                ) throw e
                handled = false
                return@run
            } catch (e: SocialSyncError.FeatureNotDeployed) {
                handled = false
                return@run
            }
            // Trae el detalle fresco para repintar.
            val fresh = try {
                client.fetchOccurrence(occurrenceId, route.shareToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (fresh != null) _state.update { it.copy(occurrenceDetail = fresh) }
            // Recarga las caras.
            val remoteFaces = loadFaces(route.shareToken)
            _state.update { it.copy(occurrenceFaces = remoteFaces) }
            left = true
        }
        // onChanged fires only after a completed leave, never on the fallback paths.
        if (left) onChanged()
        return handled
    }

}
