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
import com.tellarex.core.backend.SocialSyncError
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import com.tellarex.core.backend.OccurrenceRegistrationRule
import com.tellarex.core.backend.OnePadelRuleException
import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.OccurrenceRegistrationStatus
import com.tellarex.core.backend.OnePadelRosterName
import com.tellarex.engine.PersonID
import com.tellarex.core.backend.RemoteOccurrenceNameConflict
import com.tellarex.core.organizer.OrganizerSession
import java.time.Duration
import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.SeriesSettingsReport
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import com.tellarex.core.backend.SeriesDeletionError
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.backend.RemoteTournamentOccurrence
import com.tellarex.core.backend.OccurrenceTournamentResult
import com.tellarex.core.backend.RemoteOccurrenceInvite
import com.tellarex.core.backend.RemoteOccurrenceRegistration
import com.tellarex.core.backend.RemoteSeriesFollow
import com.tellarex.core.backend.RemoteSeriesFollowAccess
import com.tellarex.core.backend.RemoteSeriesPriorityPerson
import com.tellarex.core.backend.SeriesDeletionSummary

/**
 * Holds the detail state for one route; each load writes only its own fields of the shared state.
 */
@Suppress("TooManyFunctions")
class ConvocatoriaDetailStore(
    val route: ConvocatoriaRoute,
    internal val client: SeriesSyncClient,
    private val auth: AuthStateProvider,
    private val people: ConvocatoriaPeople,
    private val results: SeriesResultsInterpreter? = null,
    internal val clock: Clock = Clock.systemDefaultZone(),
    private val locale: () -> Locale = { Locale.getDefault() },
    private val connectivity: ConnectivityProvider? = null,
    private val onChanged: () -> Unit = {},
) {
    companion object {
        /** Remembers the accounts behind a roster's entries; manual entries and entries
         *  without a person are skipped. */
        fun rememberAccounts(roster: List<RemoteOccurrenceRosterEntry>, people: ConvocatoriaPeople) {
            roster.forEach { entry ->
                if (entry.isManual) return@forEach
                people.rememberAccount(entry.person ?: return@forEach, entry.baseName)
            }
        }
    }

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    // Permite agrupar varios cambios consecutivos.
    private var batchingChanges: Boolean = false

    internal val occurrenceId: String get() = route.occurrenceId
    private val dialect: OnePadelDialect get() = OnePadelDialect.of(locale())
    private val detail: OccurrenceDetail? get() = mutableState.value.viewedOccurrence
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
            state = mutableState.value,
            isAuthenticated = isSignedIn,
            viewer = people.myPersonId,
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
        mutableState.update { it.copy(occurrenceInvites = invites, followAccess = access) }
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
        mutableState.update {
            it.copy(
                myTournamentForOccurrence = null,
                myRegistration = null,
                myFollows = emptyList(),
                occurrenceRoster = emptyList(),
                nameConflicts = emptyList(),
                seriesLeaderboard = OnePadelSeriesLeaderboard.EMPTY,
                seriesUpcoming = emptyList(),
                occurrenceInvites = emptyList(),
                followAccess = null,
            )
        }
        load()
    }

    /**
     * Loads the occurrence, then its players and face, and for a signed-in viewer
     * their own registration. A missing occurrence clears the dependent state and
     * fails with [ConvocatoriaError.OccurrenceNotFound].
     */
    suspend fun viewOccurrence() {
        run {
            val detail = client.fetchOccurrence(occurrenceId, route.shareToken)
            // The occurrence is stored even when null, so the state shows the not-found result
            // before the throw.
            mutableState.update { it.copy(viewedOccurrence = detail) }
            if (detail == null) {
                mutableState.update { it.copy(myRegistration = null, occurrenceFaces = null, occurrenceOrganizer = null) }
                throw ConvocatoriaException(ConvocatoriaError.OccurrenceNotFound)
            }
            // Players and face load concurrently; if either fails, the other is cancelled and the
            // failure propagates.
            val (players, face) = coroutineScope {
                val players = async { loadFaces(route.shareToken) }
                val face = async { loadOrganizer() }
                players.await() to face.await()
            }
            mutableState.update { it.copy(occurrenceFaces = players, occurrenceOrganizer = face) }
            // A signed-out viewer keeps whatever registration was already in state.
            if (!isSignedIn) return@run
            val registration = client.fetchMyRegistration(occurrenceId)
            mutableState.update { it.copy(myRegistration = registration) }
        }
    }

    suspend fun loadSeriesLeaderboard() {
        val interpreter = results

        // Without an interpreter, or when the series-results fetch fails, the
        // leaderboard is left empty.
        val seriesResults = if (interpreter == null) {
            null
        } else {
            try {
                client.fetchSeriesResults(occurrenceId, route.shareToken)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                null
            }
        }

        // A failed fetch and a missing interpreter both end as EMPTY, so the stale leaderboard is
        // always replaced.
        val leaderboard = if (interpreter != null && seriesResults != null) {
            val records = seriesResults.mapNotNull { participantResult ->
                try {
                    interpreter.record(participantResult)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (e: Exception) {
                    // One undecodable row is skipped rather than sinking the whole leaderboard.
                    null
                }
            }
            // The locale is read at build time, so a changed locale applies on the next load.
            OnePadelSeriesLeaderboard.build(records, interpreter::placementRank, locale())
        } else {
            OnePadelSeriesLeaderboard.EMPTY
        }
        mutableState.update { it.copy(seriesLeaderboard = leaderboard) }
    }

    suspend fun loadMyTournament() {
        // Signed-out viewers get an error instead of a request; the previous result stays in
        // state.
        if (!isSignedIn) {
            setError(ConvocatoriaError.NotSignedIn)
            return
        }
        run {
            val result = client.fetchMyTournament(occurrenceId)
            mutableState.update { it.copy(myTournamentForOccurrence = result) }
        }
    }

    /**
     * Fetches the occurrence roster into state and remembers the account of each
     * linked player.
     */
    suspend fun loadOccurrenceRoster() {
        if (!isSignedIn) {
            setError(ConvocatoriaError.NotSignedIn)
            return
        }
        run {
            val roster = client.fetchOccurrenceRoster(occurrenceId)
            mutableState.update { it.copy(occurrenceRoster = roster) }
            // Accounts are remembered only after the roster is in state, and not at all when the
            // fetch throws.
            rememberAccounts(roster, people)
        }
    }

    /**
     * Loads the same-name conflicts for this occurrence into state. Swallows
     * failures — a feature not deployed on the backend leaves no conflicts, and a
     * signed-out viewer or any other error leaves the state untouched.
     */
    suspend fun loadNameConflicts() {
        if (!isSignedIn) return
        try {
            val conflicts = client.fetchOccurrenceNameConflicts(occurrenceId)
            mutableState.update { it.copy(nameConflicts = conflicts) }
        } catch (deployed: SocialSyncError.FeatureNotDeployed) {
            // The feature is not deployed on the backend — treat as no conflicts.
            mutableState.update { it.copy(nameConflicts = emptyList()) }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            // Deliberately swallow any other failure (see above).
        }
    }

    suspend fun loadSeriesUpcoming() {
        // Without a series id the state is left untouched.
        val sid = seriesId ?: return
        // A failed fetch clears the upcoming occurrences instead of erroring the screen.
        val page = try {
            client.fetchSeriesOccurrences(sid, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        mutableState.update { it.copy(seriesUpcoming = page?.occurrences) }
    }

    /** My series follows. When the feature isn't deployed yet the state is left as it is. */
    private suspend fun loadFollows() {
        run {
            try {
                // Errors other than FeatureNotDeployed reach the caller.
                val follows = client.fetchMySeriesFollows()
                mutableState.update { it.copy(myFollows = follows) }
            } catch (e: SocialSyncError.FeatureNotDeployed) {
            }
        }
    }

    suspend fun register() {
        // Signed-out users get an error without any call to the client.
        if (!isSignedIn) {
            setError(ConvocatoriaError.NotSignedIn)
            return
        }

        var registered = false
        run {
            val myReg = try {
                client.registerForOccurrence(occurrenceId, route.shareToken)
            } catch (exception: Exception) {
                // Only the not-open rule is handled here. Any other registration error propagates
                // unchanged, and the state is not touched.
                if (!OccurrenceRegistrationRule.isNotOpen(exception)) throw exception
                // Registration isn't open: refresh the occurrence so the screen shows why.
                val detail = try {
                    client.fetchOccurrence(occurrenceId, route.shareToken)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // A failed refresh keeps the previously shown occurrence.
                if (detail != null) {
                    mutableState.update { it.copy(viewedOccurrence = detail) }
                }
                // The caller always gets the not-open rule error, even when the refresh below
                // failed or returned nothing.
                throw OnePadelRuleException(OccurrenceRegistrationRule.NOT_OPEN)
            }
            mutableState.update { it.copy(myRegistration = myReg) }

            // Refresh the faces after the registration changed.
            val faces = loadFaces(route.shareToken)
            mutableState.update { it.copy(occurrenceFaces = faces) }
            // onChanged fires only if registering and reloading the faces both succeeded. Any
            // exception skips it.
            registered = true
        }
        if (registered) {
            onChanged()
        }
    }

    suspend fun cancelMyRegistration() {
        var cancelled = false
        run {
            val reg = client.cancelRegistration(occurrenceId)
            mutableState.update { it.copy(myRegistration = reg) }
            // Refresh the faces after the registration changed.
            val faces = loadFaces(route.shareToken)
            mutableState.update { it.copy(occurrenceFaces = faces) }
            // If the cancel or the faces reload throws, onChanged is not called.
            cancelled = true
        }
        if (cancelled) {
            onChanged()
        }
    }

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
        return mutableState.value.occurrenceRoster
            .firstOrNull { it.isManual && it.person == me }
    }

    /**
     * Sale de la convocatoria: retira el RSVP vigente y/o el hueco manual propio.
     * Sin plaza propia → no-op.
     */
    suspend fun leave() {
        val current = mutableState.value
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
        val status = mutableState.value.myRegistration?.status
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
            if (fresh != null) mutableState.update { it.copy(viewedOccurrence = fresh) }
            // Recarga las caras.
            val remoteFaces = loadFaces(route.shareToken)
            mutableState.update { it.copy(occurrenceFaces = remoteFaces) }
            left = true
        }
        // onChanged fires only after a completed leave, never on the fallback paths.
        if (left) onChanged()
        return handled
    }

    /**
     * onChanged fires only after the server call and the state update both finish; if the client
     * call throws, it is never reached.
     */
    suspend fun follow(notificationsEnabled: Boolean) {
        if (!isSignedIn) { setError(ConvocatoriaError.NotSignedIn); return }
        val id = seriesId ?: return
        var followed = false
        run {
            val follow = client.setSeriesFollow(id, notificationsEnabled, route.shareToken)
            // Replace any existing follow for the same series with the fresh one.
            mutableState.update {
                // The id match ignores case, so ids differing only in letter case count as one
                // series; the fresh follow goes last.
                it.copy(myFollows = it.myFollows.filterNot { f -> f.seriesId.equals(follow.seriesId, ignoreCase = true) } + follow)
            }
            followed = true
        }
        if (followed) onChanged()
    }

    suspend fun unfollow() {
        if (!isSignedIn) { setError(ConvocatoriaError.NotSignedIn); return }
        val id = seriesId ?: return
        var unfollowed = false
        run {
            client.unfollowSeries(id)
            mutableState.update { it.copy(myFollows = it.myFollows.filterNot { f -> f.seriesId.equals(id, ignoreCase = true) }) }
            unfollowed = true
        }
        if (unfollowed) onChanged()
    }

    fun manualEntryProblem(name: String): OccurrenceManualEntryRule? {
        val clean = OnePadelRosterName.clean(name)
        val current = state.value
        val capacity = current.viewedOccurrence?.occurrence?.capacity
        return when {
            clean.isEmpty() -> OccurrenceManualEntryRule.NAME_REQUIRED
            // Counts code points, not UTF-16 chars, so a name of 60 emoji (120 chars) still
            // passes.
            clean.codePointCount(0, clean.length) > 60 ->
                OccurrenceManualEntryRule.NAME_TOO_LONG
            OnePadelRosterName.key(clean) in current.rosterNameKeys ->
                OccurrenceManualEntryRule.NAME_TAKEN
            // A null capacity means no limit; at exactly capacity the occurrence already counts as
            // full.
            capacity != null && current.occurrenceRoster.size >= capacity ->
                OccurrenceManualEntryRule.OCCURRENCE_FULL
            else -> null
        }
    }

    /** Same as [manualEntryProblem], except that an empty name is not reported. */
    fun manualEntryPreview(name: String): OccurrenceManualEntryRule? {
        val r = manualEntryProblem(name)
        return if (r == OccurrenceManualEntryRule.NAME_REQUIRED) null else r
    }

    fun canAddManualEntry(name: String): Boolean =
        manualEntryProblem(name) == null && !state.value.isSavingManualEntry

    fun manualEntrySuggestions(query: String, limit: Int = 5): List<ConvocatoriaPerson> {
        val current = state.value
        return ConvocatoriaManualEntrySuggestions.suggestions(
            people = people,
            query = query,
            rosterNameKeys = current.rosterNameKeys,
            rosterPersonIds = current.occurrenceRoster.mapNotNull { it.person }.toSet(),
            limit = limit,
        )
    }

    fun clearManualEntryError() = mutableState.update { it.copy(manualEntryError = null) }

    suspend fun addManualEntry(name: String, personId: PersonID?): Boolean {
        if (!isSignedIn) {
            mutableState.update { it.copy(manualEntryError = ConvocatoriaError.NotSignedIn) }
            return false
        }
        // Rejects a second submit while one is in flight.
        if (state.value.isSavingManualEntry) return false
        // Clears any stale error before validating, so a passing name shows no old message.
        mutableState.update { it.copy(manualEntryError = null) }
        manualEntryProblem(name)?.let { p ->
            mutableState.update { it.copy(manualEntryError = ConvocatoriaError.of(p)) }
            return false
        }
        // The finally block resets this flag even when changeRoster throws.
        mutableState.update { it.copy(isSavingManualEntry = true) }
        return try {
            changeRoster(onError = { error -> mutableState.update { it.copy(manualEntryError = error) } }) {
                // Sends the cleaned name, the same form that was validated.
                client.addManualEntry(occurrenceId, OnePadelRosterName.clean(name), personId)
            }
        } finally {
            mutableState.update { it.copy(isSavingManualEntry = false) }
        }
    }

    /** Removes a roster entry, either as a manual entry or as a registration. */
    suspend fun removeManualEntry(entry: RemoteOccurrenceRosterEntry) {
        // Exactly one id is used: the manual uuid for manual entries, the canonical registration
        // uuid otherwise. If that id is null, nothing is sent.
        val manualUuid = entry.manualEntryUuid.takeIf { entry.isManual }
        val registrationUuid = canonicalUuid(entry.registrationId).takeUnless { entry.isManual }
        if (manualUuid == null && registrationUuid == null) return
        // Blocks a second removal of the same entry while one is in flight. Different entries can
        // still be removed at the same time.
        if (state.value.removingManualEntryIds.contains(entry.id)) return

        mutableState.update { it.copy(error = null, removingManualEntryIds = it.removingManualEntryIds + entry.id) }
        try {
            changeRoster(onError = { error -> mutableState.update { it.copy(error = error) } }) {
                RemoveManualEntryWork(manualUuid, this, registrationUuid)()
            }
        } finally {
            // Runs on failure or cancellation too, so the entry never stays marked as being
            // removed.
            mutableState.update {
                it.copy(removingManualEntryIds = it.removingManualEntryIds - entry.id)
            }
        }
    }

    /** Resolve a reported likely duplicate as the same person. */
    suspend fun resolveAsSamePerson(conflict: RemoteOccurrenceNameConflict) {
        // Only a conflict that has a manual member and allows merging can be merged; otherwise
        // this does nothing.
        val manualUuid = conflict.manualMember?.manualEntryUuid ?: return
        if (!conflict.canMergeAsSamePerson) return
        resolve(conflict) { client.mergeManualEntry(manualUuid) }
    }

    /** Mark a reported likely duplicate as two different people. */
    suspend fun markHomonyms(conflict: RemoteOccurrenceNameConflict) {
        resolve(conflict) { client.markHomonyms(occurrenceId, conflict.nameKey) }
    }

    /** Checks a new name for a manual entry; returns null when the name is acceptable. */
    fun renameProblem(name: String, entryId: String): OccurrenceManualEntryRule? {
        val displayName = OnePadelRosterName.clean(name)
        if (displayName.isEmpty()) return OccurrenceManualEntryRule.NAME_REQUIRED
        // Counts code points, not UTF-16 units, so an emoji made of two surrogate chars counts as
        // one of the 60.
        if (displayName.codePointCount(0, displayName.length) > 60) {
            return OccurrenceManualEntryRule.NAME_TOO_LONG
        }

        val nameKey = OnePadelRosterName.key(displayName)
        val currentState = state.value
        // The entry being renamed is skipped, matching its uuid case-insensitively, so it never
        // conflicts with its own current name.
        val takenKeys = currentState.occurrenceRoster
            .filter { it.manualEntryUuid?.equals(entryId, ignoreCase = true) != true }
            .flatMap {
                // Both the display name and the base name of every other entry count as taken.
                listOf(
                    OnePadelRosterName.key(it.displayName),
                    OnePadelRosterName.key(it.baseName),
                )
            }
        // Names still waiting in unresolved duplicate reports also count as taken.
        val pendingKeys = currentState.nameConflicts
            .flatMap { it.members }
            .filter { it.manualEntryUuid?.equals(entryId, ignoreCase = true) != true }
            .map { OnePadelRosterName.key(it.displayName) }
        return if (nameKey in takenKeys || nameKey in pendingKeys) {
            OccurrenceManualEntryRule.NAME_TAKEN
        } else {
            null
        }
    }

    /**
     * The name problem to show before submitting the edit. An empty name is
     * not reported here; only an actual rename attempt reports it.
     */
    fun renamePreview(entryId: String, originalName: String, name: String): OccurrenceManualEntryRule? {
        // A name whose key equals the original key is treated as unchanged, so no problem is
        // shown.
        if (OnePadelRosterName.key(name) == OnePadelRosterName.key(originalName)) return null
        return renameProblem(name, entryId).takeUnless { it == OccurrenceManualEntryRule.NAME_REQUIRED }
    }

    fun canRename(entryId: String, originalName: String, name: String): Boolean {
        return OnePadelRosterName.key(name) != OnePadelRosterName.key(originalName) &&
            renameProblem(name, entryId) == null &&
            !state.value.isRenamingManualEntry
    }

    fun clearRenameError() {
        mutableState.update { it.copy(renameError = null) }
    }

    suspend fun renameManualEntry(entryId: String, name: String): Boolean {
        if (!isSignedIn) {
            mutableState.update { it.copy(renameError = ConvocatoriaError.NotSignedIn) }
            return false
        }
        // Only one rename may run at a time; a second call fails without touching the error.
        if (state.value.isRenamingManualEntry) return false
        mutableState.update { it.copy(renameError = null) }
        renameProblem(name, entryId)?.let { problem ->
            mutableState.update { it.copy(renameError = ConvocatoriaError.of(problem)) }
            return false
        }

        mutableState.update { it.copy(isRenamingManualEntry = true) }
        return try {
            changeRoster(onError = { error -> mutableState.update { it.copy(renameError = error) } }) {
                client.renameManualEntry(entryId, OnePadelRosterName.clean(name))
            }
        } finally {
            // Runs even if the call throws, so renaming is never left blocked.
            mutableState.update { it.copy(isRenamingManualEntry = false) }
        }
    }

    private suspend fun resolve(
        conflict: RemoteOccurrenceNameConflict,
        work: suspend () -> Unit,
    ) {
        if (!isSignedIn) {
            setError(ConvocatoriaError.NotSignedIn)
            return
        }
        // A second request for a conflict already being resolved is ignored, not queued.
        if (state.value.resolvingConflictIds.contains(conflict.id)) return
        mutableState.update { it.copy(resolvingConflictIds = it.resolvingConflictIds + conflict.id) }
        try {
            changeRoster(::setError, work)
        } finally {
            mutableState.update { it.copy(resolvingConflictIds = it.resolvingConflictIds - conflict.id) }
        }
    }

    // Runs a roster change, reports failures through onError and refreshes the organizer view either way.
    private suspend fun changeRoster(
        onError: (ConvocatoriaError) -> Unit,
        work: suspend () -> Unit,
    ): Boolean {
        val changed = try {
            work()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(convocatoriaError(e, connectivity))
            false
        }
        refreshOrganizerView()
        if (changed) onChanged()
        return changed
    }

    fun startTournamentFromRoster(organizer: OrganizerSession): Boolean {
        val facts = facts()
        if (!facts.startAvailability.canStart) return false
        val players = ConvocatoriaRoster.playerInputs(state.value.occurrenceRoster)
        // Refuses to start a tournament with no players.
        if (players.isEmpty()) return false
        organizer.startFromOccurrence(
            occurrenceId,
            players,
            facts.name.alias ?: facts.name.name,
            facts.name.name,
        )
        return true
    }

    fun dateDraft(now: Instant = clock.instant()): ConvocatoriaDateDraft? {
        val detail = this.detail ?: return null
        val facts = facts(now)
        val occurrenceRoster = state.value.occurrenceRoster
        // With no start time, the draft defaults to one day after now.
        val startsAt = facts.startsAt ?: now.plus(Duration.ofDays(1))
        val alias = facts.name.alias ?: ""
        // Prefers the loaded roster's size and falls back to the capacity's taken count only when
        // the roster is empty.
        val taken = if (occurrenceRoster.isNotEmpty()) {
            occurrenceRoster.size
        } else {
            facts.capacity?.taken ?: 0
        }
        val manualCount = occurrenceRoster.count { it.isManual }
        return ConvocatoriaDateDraft(
            facts.recurrence,
            detail.series.title,
            alias,
            alias,
            startsAt,
            startsAt,
            detail.occurrence.capacity,
            detail.occurrence.capacity,
            taken,
            manualCount,
            facts.site,
            ConvocatoriaSiteDraft.of(facts.site),
            detail.namingZone(clock.zone),
        )
    }

    suspend fun previewDemotions(capacity: Int, taken: Int): ConvocatoriaDemotionPreview? {
        // When the new capacity still fits everyone taken, nobody is demoted and no remote preview
        // is requested.
        val preview = if (capacity >= taken) {
            ConvocatoriaDemotionPreview(capacity, emptyList())
        } else {
            val demotions = try {
                client.previewOccurrenceCapacity(occurrenceId, capacity)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed preview becomes null, which also replaces any earlier stored preview.
                null
            }
            demotions?.let { list ->
                val names = list
                    .sortedBy { it.position }
                    .mapNotNull { demotion -> demotion.displayName?.trim()?.takeIf { it.isNotEmpty() } }
                ConvocatoriaDemotionPreview(capacity, names, list.size)
            }
        }
        mutableState.update { it.copy(demotionPreview = preview) }
        return preview
    }

    fun clearDemotionPreview() {
        mutableState.update { it.copy(demotionPreview = null) }
    }

    suspend fun saveDate(draft: ConvocatoriaDateDraft): Boolean {
        val seriesId = seriesId ?: return false
        if (!draft.canSave) return false
        val site = draft.site.validated() ?: return false
        batchingChanges = true
        val saved = try {
            saveDateSteps(seriesId, draft, site)
        } finally {
            // Reset in finally so a throwing step cannot leave batching switched on.
            batchingChanges = false
        }
        // Only a successful save clears the preview, notifies and reloads.
        if (saved) {
            mutableState.update { it.copy(demotionPreview = null) }
            onChanged()
            load()
        }
        return saved
    }

    // Saves the edits to this date step by step; false as soon as one step fails.
    private suspend fun saveDateSteps(seriesId: String, draft: ConvocatoriaDateDraft, site: ConvocatoriaSite): Boolean {
        val trimmedAlias = draft.alias.trim()
        val startsAtChanged = draft.startsAt != draft.initialStartsAt
        // Retitle only when no alias was typed, so a chosen alias is never overridden by the
        // series rename.
        if (draft.isOnce && trimmedAlias.isEmpty() && startsAtChanged) {
            // Saving a new day on a once shifts the whole series, so retitle it to match.
            val shifted = ConvocatoriaNames.retitled(draft.seriesTitle, draft.startsAt, OnePadelRecurrence.ONCE, dialect, draft.zone)
            if (shifted != draft.seriesTitle &&
                !updateSeriesSettings(seriesId, shifted, recurrence = null, capacity = null, timeOfDay = null)
            ) return false
        }
        // Null marks an unchanged field; when all three are null the occurrence call is skipped.
        val newAlias = trimmedAlias.takeIf { it != draft.initialAlias }
        val newStart = draft.startsAt.takeIf { startsAtChanged }
        val newCapacity = draft.capacity.takeUnless { it == draft.initialCapacity }
        // Only acknowledge a capacity cut that the demotion preview already showed
        // for this same capacity.
        if (newAlias != null || newStart != null || newCapacity != null) {
            // A cut counts as acknowledged only if the loaded preview matches this exact capacity
            // and demotes at least one player.
            val acknowledged = newCapacity != null && draft.demotes &&
                state.value.demotionPreview?.let { it.capacity == newCapacity && it.count > 0 } == true
            if (!save { client.updateOccurrenceSettings(occurrenceId, newAlias, newStart, newCapacity, acknowledged) }) return false
        }
        if (site == draft.initialSite) return true
        // A once saves its venue on the whole series; other recurrences change only this date.
        val scope = if (draft.isOnce) ConvocatoriaSiteScope.SERIES else ConvocatoriaSiteScope.THIS_DATE
        if (!save { saveVenue(scope, seriesId, site) }) return false
        return true
    }

    // Builds the series edit form from the loaded detail; null until the detail is loaded.
    fun seriesDraft(now: Instant = clock.instant()): ConvocatoriaSeriesDraft? {
        val detail = detail ?: return null
        val seriesFacts = facts(now)
        val series = detail.series
        val zone = ConvocatoriaZones.naming(null, series.timeZone, clock.zone)
        val upcoming = upcomingScheduled(now)
        val first = (upcoming.firstOrNull()?.startsAtInstant ?: seriesFacts.startsAt ?: now).atZone(zone)
        // Drops seconds and nanos so a derived time compares equal to a minute-precision schedule.
        val time = ConvocatoriaSchedule.time(series.scheduleTime) ?: first.toLocalTime().withSecond(0).withNano(0)
        val weekday = ConvocatoriaSchedule.date(series.scheduleAnchor)?.dayOfWeek ?: first.dayOfWeek
        // The series form falls back to WEEKLY when the recurrence is ONCE or unknown.
        val recurrence = seriesFacts.recurrence?.takeUnless { it == OnePadelRecurrence.ONCE } ?: OnePadelRecurrence.WEEKLY
        val alias = ConvocatoriaNames.display(series.title, first.toInstant(), recurrence, dialect, zone).alias.orEmpty()
        // Each value is passed twice, as current and initial, so the draft can tell what changed.
        return ConvocatoriaSeriesDraft(
            series.title,
            alias,
            alias,
            recurrence,
            recurrence,
            weekday,
            weekday,
            time,
            time,
            (series.defaultCapacity ?: detail.occurrence.capacity).coerceIn(ConvocatoriaLimits.CAPACITY),
            (series.defaultCapacity ?: detail.occurrence.capacity).coerceIn(ConvocatoriaLimits.CAPACITY),
            series.registrationOpening,
            series.registrationOpening,
            series.site,
            ConvocatoriaSiteDraft.of(series.site),
            first,
            upcoming.mapNotNull { remote ->
                val fields = ConvocatoriaOwnField.parse(remote.ownFields)
                // Occurrences whose id is not a canonical UUID are dropped.
                val occurrenceId = canonicalUuid(remote.id) ?: return@mapNotNull null
                if (fields.isEmpty()) null else ConvocatoriaOwnChange(occurrenceId, remote.startsAtInstant, fields)
            },
            state.value.followAccess?.followPolicy?.takeIf { isOrganizer },
        )
    }

    suspend fun saveSeries(draft: ConvocatoriaSeriesDraft): Boolean {
        val seriesId = seriesId ?: return false
        if (!draft.canSave) return false
        val site = draft.site.validated() ?: return false
        mutableState.update { it.copy(error = null) }
        // Batch the step changes, then reload once after they are saved.
        batchingChanges = true
        val saved = try {
            saveSeriesSteps(seriesId, draft, site)
        } finally {
            // Reset in finally so a step that throws does not leave batching switched on for later
            // changes.
            batchingChanges = false
        }
        // On failure, onChanged and the reload are both skipped.
        if (!saved) return false
        onChanged()
        load()
        return true
    }

    /**
     * Saves the changed series settings, registration opening, venue and follow policy in turn.
     * Returns false as soon as one of the steps fails.
     */
    private suspend fun saveSeriesSteps(
        seriesId: String,
        draft: ConvocatoriaSeriesDraft,
        site: ConvocatoriaSite
    ): Boolean {
        val zone = draft.reference.zone
        val aliasChanged = draft.alias.trim() != draft.initialAlias
        val recurrenceChanged = draft.recurrence != draft.initialRecurrence
        val weekdayChanged = draft.changedWeekday != null
        val namingChanged = aliasChanged || recurrenceChanged || weekdayChanged
        // This is computed even when naming is unchanged, so the reference must carry a zone or
        // the call throws. The title is sent only if naming changed and the stored name differs
        // from the current title.
        val title = ConvocatoriaNames.stored(
            alias = draft.alias.trim(),
            startsAt = draft.sampleStartsAt,
            recurrence = draft.recurrence,
            dialect = dialect,
            zone = zone!!
        ).takeUnless { !namingChanged || it == draft.seriesTitle }
        val recurrenceRule = draft.recurrence.rule.takeUnless {
            draft.recurrence == draft.initialRecurrence
        }
        val sessionTime = draft.time.takeUnless { it == draft.initialTime }
        val capacity = draft.capacity.takeUnless { it == draft.initialCapacity }
        val weekdayToApply = draft.changedWeekday
        // Each null value means unchanged, so the settings call is skipped when nothing changed.
        if (
            title != null ||
            recurrenceRule != null ||
            sessionTime != null ||
            capacity != null ||
            weekdayToApply != null
        ) {
            var report: SeriesSettingsReport? = null
            if (!save {
                    report = SaveSeriesStepsWork(
                        this,
                        seriesId,
                        title,
                        recurrenceRule,
                        capacity,
                        sessionTime,
                        weekdayToApply
                    ).also { it() }.report
                }
            ) return false
            // The notice is set only when the backend reports at least one capacity or weekday
            // conflict.
            if ((report?.capacityConflicts.orEmpty().size) > 0 ||
                (report?.weekdayConflicts.orEmpty().size) > 0
            ) {
                mutableState.update {
                    it.copy(
                        seriesNotice = ConvocatoriaSeriesNotice(
                            report?.capacityConflicts.orEmpty().size,
                            report?.weekdayConflicts.orEmpty().size
                        )
                    )
                }
            }
        }

        // A one-off series keeps no registration opening, so null is saved there, which clears any
        // opening it had before.
        val openingToSave = draft.opening.takeUnless {
            draft.recurrence == OnePadelRecurrence.ONCE
        }
        if (openingToSave != draft.initialOpening && !updateRegistrationOpening(seriesId, openingToSave)) {
            return false
        }
        if (site != draft.initialSite && !save {
                saveVenue(
                    scope = ConvocatoriaSiteScope.SERIES,
                    seriesId = seriesId,
                    site = site
                )
            }
        ) return false
        val policy = draft.changedFollowPolicy ?: return true
        if (!save {
                // A false reply is turned into a not-allowed error so that save reports the step
                // as failed.
                if (client.setSeriesFollowPolicy(seriesId, policy) == false) {
                    throw ConvocatoriaException(
                        ConvocatoriaError.Backend(
                            UserFacingMessage(UserFacingError.FOLLOW_POLICY_NOT_ALLOWED)
                        )
                    )
                }
            }
        ) return false
        // Local state takes the new policy only after the backend accepted it.
        mutableState.update {
            it.copy(
                followAccess = it.followAccess?.copy(
                    policy = policy.rawValue
                )
            )
        }
        return true
    }

    fun dismissSeriesNotice() {
        mutableState.update { it.copy(seriesNotice = null) }
    }

    /**
     * Returns the flag the backend echoes back, or null when no series is viewed or the save does
     * not succeed.
     */
    suspend fun setInvitesOrganizerOnly(value: Boolean): Boolean? {
        val occurrence = state.value.viewedOccurrence ?: return null
        val seriesId = occurrence.series?.id ?: return null
        var confirmed: Boolean? = null
        val saved =
            save {
                confirmed = setInvitesOrganizerOnlySaved(seriesId, value)
            }
        // confirmed stays null when the client call fails, because the throw comes before the
        // assignment, so the state is left untouched.
        val echoedValue = confirmed ?: return null
        if (!saved) return null
        // Retry the compare-and-set so that a state change made while the save was running is
        // kept. Only the invite flag is replaced.
        while (true) {
            val current = mutableState.value
            val currentOccurrence = current.viewedOccurrence
            // If the occurrence or its series has become null in the meantime, it stays null and
            // is not rebuilt.
            val updated =
                current.copy(
                    viewedOccurrence =
                        currentOccurrence?.copy(
                            series =
                                currentOccurrence.series.copy(
                                    invitesOrganizerOnly = echoedValue,
                                ),
                        ),
                )
            if (mutableState.compareAndSet(current, updated)) break
        }
        return echoedValue
    }

    /** Turns the series priority queue on or off. */
    suspend fun setPriority(enabled: Boolean): Boolean? {
        val occurrence = state.value.viewedOccurrence ?: return null
        val seriesId = occurrence.series?.id ?: return null
        var confirmed: Boolean? = null
        val saved =
            save {
                confirmed = setPrioritySaved(seriesId, enabled)
            }
        // The backend's echoed value is stored, not the requested one.
        val newValue = confirmed ?: return null
        if (!saved) return null
        while (true) {
            val current = mutableState.value
            val currentOccurrence = current.viewedOccurrence
            val updated =
                current.copy(
                    viewedOccurrence =
                        currentOccurrence?.copy(
                            series =
                                currentOccurrence.series.copy(
                                    priorityEnabled = newValue,
                                ),
                        ),
                )
            if (mutableState.compareAndSet(current, updated)) break
        }
        // This runs only after the new flag has been written into the local state.
        refreshOrganizerView()
        return newValue
    }

    /** Loads the people on the series priority queue. */
    suspend fun fetchPriorityPeople(): PriorityPeople {
        val occurrence = state.value.viewedOccurrence
        val seriesId = occurrence?.series?.id ?: return PriorityPeople.Failed(ConvocatoriaError.OccurrenceNotFound)
        return try {
            PriorityPeople.Loaded(client.fetchSeriesPriorityPeople(seriesId))
        } catch (error: CancellationException) {
            throw error
        } catch (_: SocialSyncError.FeatureNotDeployed) {
            PriorityPeople.Failed(ConvocatoriaError.Backend(UserFacingMessage(UserFacingError.PRIORITY_NOT_DEPLOYED)))
        } catch (error: Exception) {
            PriorityPeople.Failed(convocatoriaError(error, connectivity))
        }
    }

    /** Adds or removes one person on the series priority queue. */
    suspend fun setPriorityMember(
        personId: PersonID,
        member: Boolean,
    ): Boolean? {
        val seriesId = state.value.viewedOccurrence?.series?.id ?: return null
        var result: Boolean? = null
        val saved =
            save {
                result = setPriorityMemberSaved(seriesId, personId, member)
            }
        // Null when the save fails or when the block never assigned a result.
        return if (saved) result else null
    }

    /** Persists one structured edit of the series settings. */
    @Suppress("LongParameterList")
    suspend fun updateSeriesSettings(
        seriesId: String,
        title: String?,
        recurrence: OnePadelRecurrence?,
        capacity: Int?,
        timeOfDay: Instant?,
    ): Boolean {
        // Sent as wall-clock fields in the clock's zone. For example, an instant that reads
        // 18:30:45 there sends hour 18 and minute 30, and the seconds are dropped.
        val localTime = timeOfDay?.atZone(clock.zone)
        // Tells the backend whether the series is set to a one-time recurrence.
        val changesOnce = recurrence == OnePadelRecurrence.ONCE
        return save {
            client.updateSeriesSettings(
                seriesId,
                title,
                recurrence?.rule,
                changesOnce,
                capacity,
                localTime?.hour,
                localTime?.minute,
            )
        }
    }

    /** Sets the delayed registration opening of the series. */
    suspend fun updateRegistrationOpening(
        seriesId: String,
        opening: ConvocatoriaRegistrationOpening?,
    ): Boolean =
        save {
            try {
                client.updateSeriesRegistrationOpening(seriesId, opening)
            } catch (_: SocialSyncError.FeatureNotDeployed) {
                // Rewrapped so the failure carries OpeningNotDeployed and not a general backend
                // error.
                throw ConvocatoriaException(ConvocatoriaError.OpeningNotDeployed)
            }
        }

    /**
     * Guarda los cambios de ajustes (título, fecha e inicio, capacidad).
     */
    suspend fun updateOccurrenceSettings(
        occurrenceId: String,
        title: String,
        startsAt: Instant,
        capacity: Int?,
    ): Boolean = save { client.updateOccurrenceSettings(occurrenceId, title, startsAt, capacity) }

    /** Nueva fecha sugerida a partir de la última fecha programada. */
    fun newDateDraft(now: Instant = Instant.now(clock)): ConvocatoriaNewDateDraft {
        val facts = facts(now)
        val series = detail?.series
        val last = upcomingScheduled(now).lastOrNull()
        // With no upcoming scheduled date, the suggestion counts from this occurrence's own start.
        val base = last?.startsAtInstant ?: facts.startsAt
        // The series default capacity wins over this occurrence's capacity.
        val capacity = series?.defaultCapacity ?: detail?.occurrence?.capacity
        val draft =
            ConvocatoriaNewDateDraft.suggested(
                startsAt = base,
                recurrence = facts.recurrence,
                capacity = capacity,
                now = now,
                zone = clock.zone,
            )
        // Si la serie fija una hora de inicio, la fecha sugerida toma esa hora en la
        // zona de la serie, y nunca antes de una hora desde ahora.
        val time = ConvocatoriaSchedule.time(series?.scheduleTime) ?: return draft
        val zonedStart =
            draft.startsAt.atZone(ConvocatoriaZones.naming(null, series?.timeZone, clock.zone))
                .with(time)
                .toInstant()
        // The start is never earlier than one hour after now: with now at 10:00 and a 10:30
        // schedule time on the same day, the draft starts at 11:00.
        return draft.copy(startsAt = maxOf(zonedStart, now.plusSeconds(3600)))
    }

    /** Añade una fecha futura a la convocatoria. */
    suspend fun addFutureOccurrence(startsAt: Instant, capacity: Int): Boolean {
        // Returns false without calling the backend until both detail and series id are known.
        val d = detail ?: return false
        val seriesId = seriesId ?: return false
        val succeeded =
            save { AddFutureOccurrenceWork(seriesId, startsAt, this, capacity, d)() }
        if (succeeded) load()
        return succeeded
    }

    /**
     * Anula esta fecha. Cancela vía RPC; si el backend desplegado aún no soporta
     * cancelar, BORRA la fecha. Si el borrado falla pero la fecha ya consta como
     * cancelada, se da por anulada. Si después no se puede releer, se trata como borrada.
     */
    suspend fun cancelDate(): ConvocatoriaCancelOutcome {
        val ok =
            save {
                try {
                    client.cancelOccurrence(occurrenceId)
                } catch (_: SocialSyncError.FeatureNotDeployed) {
                    try {
                        client.deleteOccurrence(occurrenceId)
                    } catch (notDeleted: SeriesDeletionError.NotDeleted) {
                        val fetched = client.fetchOccurrence(occurrenceId, route.shareToken)
                        // A null fetch or any status other than CANCELLED rethrows the original
                        // NotDeleted error, so only a confirmed cancellation counts as success.
                        if (fetched?.occurrence?.status != TournamentOccurrenceStatus.CANCELLED) throw notDeleted
                    }
                }
            }
        if (!ok) return ConvocatoriaCancelOutcome.FAILED
        val refreshed =
            try {
                client.fetchOccurrence(occurrenceId, route.shareToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: return ConvocatoriaCancelOutcome.REMOVED
        // The re-read occurrence is published before the full reload.
        mutableState.update { it.copy(viewedOccurrence = refreshed) }
        load()
        return ConvocatoriaCancelOutcome.CANCELLED
    }

    suspend fun loadDeletionSummary() {
        // Clear the old summary first, so a summary from an earlier load never stays visible while
        // this one runs or after it stops early.
        mutableState.update {
            it.copy(deletionSummary = null)
        }
        // With no series, the summary stays null.
        val capturedSeriesId = seriesId ?: return
        // Any failure other than cancellation just leaves the summary empty.
        val summary = try {
            client.seriesDeletionSummary(capturedSeriesId)
        } catch (error: CancellationException) {
            // Rethrow cancellation so a cancelled coroutine still stops instead of being recorded
            // as a missing summary.
            throw error
        } catch (e: Exception) {
            null
        }
        // A failed request and an empty result both leave the summary null.
        mutableState.update {
            it.copy(deletionSummary = summary)
        }
    }

    /**
     * Scheduled occurrences of the series that start after [now], earliest first.
     * An occurrence without a start time never counts as upcoming.
     */
    private fun upcomingScheduled(now: Instant): List<RemoteTournamentOccurrence> =
        (state.value.seriesUpcoming ?: emptyList())
            .filter { occurrence ->
                occurrence.status == TournamentOccurrenceStatus.SCHEDULED &&
                    (occurrence.startsAtInstant ?: Instant.MIN) > now
            }
            .sortedBy { it.startsAtInstant }

    /**
     * Publishes the venue to the chosen scope. A backend that does not have the site feature deployed yet is
     * surfaced as a typed error.
     */
    private suspend fun saveVenue(scope: ConvocatoriaSiteScope, seriesId: String, site: ConvocatoriaSite) {
        try {
            when (scope) {
                ConvocatoriaSiteScope.SERIES -> client.updateSeriesVenue(seriesId, site)
                ConvocatoriaSiteScope.THIS_DATE -> client.updateOccurrenceVenue(occurrenceId, site)
            }
        } catch (deployed: SocialSyncError.FeatureNotDeployed) {
            throw ConvocatoriaException(ConvocatoriaError.SiteNotDeployed)
        }
    }

    fun clearSiteError() {
        mutableState.update { it.copy(siteError = null) }
    }

    suspend fun saveSite(
        draft: ConvocatoriaSiteDraft,
        scope: ConvocatoriaSiteScope,
    ): Boolean {
        if (!isSignedIn) {
            mutableState.update { it.copy(siteError = ConvocatoriaError.NotSignedIn) }
            return false
        }
        // A second save while one is running returns false without setting an error.
        if (state.value.isSavingSite) return false
        val seriesId = seriesId ?: return false
        mutableState.update { it.copy(siteError = null) }

        val site = kotlin.run site@{
            draft.validated()?.let { return@site it }

            draft.problem?.let {
                mutableState.update { st ->
                    st.copy(siteError = ConvocatoriaError.of(it))
                }
            }
            // This returns from saveSite, not only the block. A draft that fails validation with
            // no problem set returns false with the error left cleared.
            return false
        }
        mutableState.update { it.copy(isSavingSite = true) }
        try {
            try {
                when (scope) {
                    ConvocatoriaSiteScope.SERIES ->
                        client.updateSeriesVenue(seriesId, site)
                    ConvocatoriaSiteScope.THIS_DATE ->
                        client.updateOccurrenceVenue(occurrenceId, site)
                }
            } catch (e: SocialSyncError.FeatureNotDeployed) {
                mutableState.update {
                    it.copy(siteError = ConvocatoriaError.SiteNotDeployed)
                }
                return false
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch, so a cancelled coroutine
                // stops here instead of being reported as a save error.
                throw e
            } catch (e: Exception) {
                mutableState.update {
                    it.copy(siteError = convocatoriaError(e, connectivity))
                }
                return false
            }
            // A failed refresh does not fail the save, because the venue change has already been
            // written, so the method still returns true.
            try {
                client.fetchOccurrence(occurrenceId, null)?.let { refreshed ->
                    mutableState.update { it.copy(viewedOccurrence = refreshed) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { /* the occurrence is left as it was */
            }
        } finally {
            // This runs on every exit, including the early returns and cancellation; a stuck flag
            // would make the guard above reject every later save.
            mutableState.update { it.copy(isSavingSite = false) }
        }
        // This runs only after a successful write and after the saving flag is cleared.
        onChanged()
        return true
    }

    suspend fun delete(wholeSeries: Boolean): Boolean {
        val seriesId = seriesId ?: return false
        return save { DeleteWork(wholeSeries, this, seriesId)() }
    }

    /*
     * Reloads the roster, the occurrence, the faces and the name conflicts.
     */
    private suspend fun refreshOrganizerView() {
        try {
            client.fetchOccurrenceRoster(occurrenceId)?.let { fresh ->
                mutableState.update { it.copy(occurrenceRoster = fresh) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { /* the roster is left as it was */
        }
        try {
            client.fetchOccurrence(occurrenceId, null)?.let { refreshed ->
                mutableState.update { it.copy(viewedOccurrence = refreshed) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { /* the occurrence is left as it was */
        }
        loadFaces(null)?.let { data ->
            mutableState.update { it.copy(occurrenceFaces = data) }
        }
        loadNameConflicts()
    }

    /** Faces of the viewed occurrence, or null when they can't be fetched. */
    private suspend fun loadFaces(shareToken: String?): List<ConvocatoriaFace>? =
        try { client.fetchOccurrenceFaces(occurrenceId, shareToken) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            ?.map { ConvocatoriaFace.of(it) }

    /** Organizer of the viewed occurrence, or null when none can be fetched. */
    private suspend fun loadOrganizer(): ConvocatoriaFace? =
        try { client.fetchOccurrenceOrganizers(listOf(occurrenceId), route.shareToken) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            ?.firstOrNull()?.let { ConvocatoriaFace.organizer(it) }

    /** Runs work under the signed-in check and reports whether it completed. A completed
     *  write signals a change unless changes are being batched. */
    private suspend fun save(work: suspend () -> Unit): Boolean {
        if (!isSignedIn) {
            setError(ConvocatoriaError.NotSignedIn)
            return false
        }
        var saved = false
        // This calls the class's own run, not Kotlin's scope function, so the connectivity guard
        // and failure reporting wrap the work.
        run {
            work()
            // Set only after work returns, so a failed or skipped run leaves saved false and
            // signals no change.
            saved = true
            }
        // While batchingChanges is true, successful saves stay quiet and no change is signalled.
        if (saved && !batchingChanges) onChanged()
        return saved
    }

    /** Runs a backend operation with the connectivity guard and failure reporting. */
    private suspend fun run(work: suspend () -> Unit) {
        // isLoading lives in the shared state, so every guarded call toggles the same flag.
        runReporting(
            connectivity = connectivity,
            setLoading = { loading -> mutableState.update { it.copy(isLoading = loading) } },
            setError = ::setError,
            work = work,
        )
    }

    /**
     * Replaces any earlier error, so only the latest failure is kept.
     */
    internal fun setError(error: ConvocatoriaError?) {
        mutableState.update { it.copy(error = error) }
    }

    /**
     * A priority-people lookup ends as either the loaded list or the error that stopped it.
     */
    sealed interface PriorityPeople {
        data class Loaded(val people: List<RemoteSeriesPriorityPerson>) : PriorityPeople
        data class Failed(val error: ConvocatoriaError) : PriorityPeople
    }

    /**
     * Estado de la vista que muestra la occurrence de la serie.
     *
     * Holds the State of the occurrence detail view. A fresh State starts with isLoading true, so it
     * shows as loading before any data arrives. occurrenceFaces and seriesUpcoming default to empty
     * lists but accept null, so null and empty are distinct values. myInviterNames and rosterNameKeys
     * are getters, recomputed on every read and left out of equals and copy. Invites count only when
     * PENDING and addressed to the player; null inviters are dropped and repeats removed. isFollowing
     * matches series ids ignoring case.
     */
    data class State(
        val isLoading: Boolean = true,
        val error: ConvocatoriaError? = null,
        val viewedOccurrence: OccurrenceDetail? = null,
        val myRegistration: RemoteOccurrenceRegistration? = null,
        val myFollows: List<RemoteSeriesFollow> = emptyList(),
        val occurrenceRoster: List<RemoteOccurrenceRosterEntry> = emptyList(),
        val myTournamentForOccurrence: OccurrenceTournamentResult? = null,
        val occurrenceFaces: List<ConvocatoriaFace>? = emptyList(),
        val occurrenceOrganizer: ConvocatoriaFace? = null,
        val seriesLeaderboard: OnePadelSeriesLeaderboard = OnePadelSeriesLeaderboard.EMPTY,
        val nameConflicts: List<RemoteOccurrenceNameConflict> = emptyList(),
        val resolvingConflictIds: Set<String> = emptySet(),
        val isSavingSite: Boolean = false,
        val siteError: ConvocatoriaError? = null,
        val isSavingManualEntry: Boolean = false,
        val manualEntryError: ConvocatoriaError? = null,
        val removingManualEntryIds: Set<String> = emptySet(),
        val isRenamingManualEntry: Boolean = false,
        val renameError: ConvocatoriaError? = null,
        val seriesUpcoming: List<RemoteTournamentOccurrence>? = emptyList(),
        val demotionPreview: ConvocatoriaDemotionPreview? = null,
        val deletionSummary: SeriesDeletionSummary? = null,
        val seriesNotice: ConvocatoriaSeriesNotice? = null,
        val occurrenceInvites: List<RemoteOccurrenceInvite> = emptyList(),
        val followAccess: RemoteSeriesFollowAccess? = null
    ) {
        /** Nombres distintos de quienes invitaron al jugador, con invitación PENDING. */
        val myInviterNames: List<String>
            get() = occurrenceInvites
                .filter { it.forMe && it.inviteStatus == RemoteOccurrenceInvite.Status.PENDING }
                .mapNotNull { it.inviter }
                .distinct()

        /** Claves de nombre del roster de la occurrence. */
        val rosterNameKeys: Set<String>
            get() = ConvocatoriaRoster.nameKeys(occurrenceRoster)

        /** Si el jugador sigue la serie, según sus follows cargados. */
        fun isFollowing(seriesId: String): Boolean =
            myFollows.any { it.seriesId.equals(seriesId, ignoreCase = true) }
    }
}
