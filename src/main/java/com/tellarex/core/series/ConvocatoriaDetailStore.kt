package com.tellarex.core.series

import com.tellarex.core.auth.AuthStateProvider
import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.OccurrenceDetail
import com.tellarex.core.backend.OccurrenceInviteDeclineResult
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.model.OnePadelDialect
import java.time.Clock
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore(
    val route: ConvocatoriaRoute,
    private val client: SeriesSyncClient,
    private val auth: AuthStateProvider,
    private val people: ConvocatoriaPeople,
    private val results: SeriesResultsInterpreter? = null,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val locale: () -> Locale = { Locale.getDefault() },
    private val connectivity: ConnectivityProvider? = null,
    private val onChanged: () -> Unit = {},
) {
    companion object {
        fun rememberAccounts(roster: List<RemoteOccurrenceRosterEntry>, people: ConvocatoriaPeople) {
            roster.forEach { entry ->
                if (entry.isManual) return@forEach
                people.rememberAccount(entry.person ?: return@forEach, entry.baseName)
            }
        }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // Permite agrupar varios cambios consecutivos.
    private var batchingChanges: Boolean = false

    private val occurrenceId: String get() = route.occurrenceId
    private val dialect: OnePadelDialect get() = OnePadelDialect.of(locale())
    private val detail: OccurrenceDetail? get() = _state.value.viewedOccurrence
    private val seriesId: String? get() = detail?.series?.id?.canonicalUuid()

    /** Hay cuenta si hay un usuario autenticado. */
    private val isSignedIn: Boolean get() = auth.currentUserId != null
    // Organizador según la ruta (aunque aún no haya detalle) o según la
    // convocatoria ya cargada.
    private val isOrganizer: Boolean get() = route.isOrganizer || detail?.isOrganizer == true

    // The time zone always comes from the clock; only the instant can be overridden.
    fun facts(now: Instant = clock.instant()): ConvocatoriaDetailFacts =
        ConvocatoriaDetailFacts.of(
            route = route,
            state = _state.value,
            isAuthenticated = isSignedIn,
            myPersonId = people.myPersonId,
            now = now,
            zone = clock.zone,
            dialect = dialect,
        )

    // ── Carga (convocatoria primero, después lo demás) ──

    suspend fun load() {
        viewOccurrence() // base para público y firmados
        // Clasificación de la serie: no depende de sesión, para que también la
        // vea quien no ha iniciado sesión.
        loadSeriesLeaderboard()
        // Everything below needs a session and a loaded occurrence, so a failed or public-only
        // load stops here.
        if (!isSignedIn || detail == null) return
        loadMyTournament()
        // Checked after viewOccurrence, so a route without the organizer flag still qualifies once
        // the loaded detail says so.
        if (isOrganizer) {
            loadOccurrenceRoster()
            loadNameConflicts()
            loadSeriesUpcoming()
        }
        loadFollows()
        loadInvitations()
    }

    /** Invitaciones de la convocatoria + permiso de seguimiento de la serie. */
    suspend fun loadInvitations() {
        if (!isSignedIn) return
        val invites = try {
            client.fetchOccurrenceInvites(occurrenceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed fetch becomes an empty list and still overwrites any earlier invitations.
            null
        } ?: emptyList()
        // Without a series id, or when this fetch fails, followAccess is set to null.
        val access = seriesId?.let {
            try {
                client.fetchSeriesFollowAccess(it, route.shareToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
        _state.update { it.copy(invitations = invites, followAccess = access) }
    }

    /** Rechaza la invitación y recarga las invitaciones. */
    suspend fun declineInvite(): Boolean {
        var declined = false
        val saved = save {
            when (client.declineOccurrenceInvite(occurrenceId)) {
                OccurrenceInviteDeclineResult.DECLINED,
                OccurrenceInviteDeclineResult.NO_INVITE -> declined = true
                OccurrenceInviteDeclineResult.ALREADY_IN -> viewOccurrence()
            }
        }
        // Runs even when the save failed, so the shown invitations match the server.
        loadInvitations()
        // True only if the save succeeded and the result was DECLINED or NO_INVITE; ALREADY_IN
        // refreshes the occurrence and returns false.
        return saved && declined
    }

    /** Al cambiar de cuenta, limpia lo cargado y recarga. */
    suspend fun accountDidChange() {
        // Clears data tied to the previous account but keeps viewedOccurrence, so the occurrence
        // stays visible while reloading.
        _state.update {
            it.copy(
                tournament = null,
                roster = emptyList(),
                nameConflicts = emptyList(),
                leaderboard = null,
                upcoming = emptyList(),
                invitations = emptyList(),
                followAccess = null,
            )
        }
        load()
    }

}
