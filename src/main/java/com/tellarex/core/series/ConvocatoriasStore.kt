/*
 * Keeps the signed-in player's agenda in one StateFlow and rebuilds it on each load.
 * refreshMySeries shows a cached snapshot if the current agenda is empty. It then fetches series,
 * occurrences, registrations, manual entries, invites, follows and name conflicts in parallel and
 * joins each occurrence to its series. Next it fetches face and organizer previews for every
 * agenda date, publishes the result and saves a new snapshot. A generation counter, bumped by
 * every load and by reset, makes an overtaken load throw Superseded instead of publishing. Cards,
 * conflict notices and the card's start action read the published state.
 */
package com.tellarex.core.series

import com.tellarex.core.auth.AuthStateProvider
import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.RemoteMyNameConflict
import com.tellarex.core.backend.RemoteOccurrenceRegistration
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.organizer.OrganizerSession
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

/**
 * The Play tab's convocatorias: the signed-in player's agenda (organized, joined, manual, invited
 * and followed dates), its cards and name conflicts, and the creation of a new convocatoria.
 */
class ConvocatoriasStore(
    internal val client: SeriesSyncClient,
    private val auth: AuthStateProvider,
    internal val people: ConvocatoriaPeople,
    private val cache: OnePadelAgendaCache? = null,
    private val connectivity: ConnectivityProvider? = null,
    private val onBeforeLoad: suspend () -> Unit = {},
) {
    /** Each loaded list; [agenda] merges them by occurrence. */
    data class State(
        val isLoading: Boolean = false,
        val error: ConvocatoriaError? = null,
        val siteSaveFailed: Boolean = false,
        val openingSaveFailed: Boolean = false,
        val organized: List<OrganizedConvocatoria> = emptyList(),
        val joined: List<JoinedConvocatoria> = emptyList(),
        val manual: List<ManualConvocatoria> = emptyList(),
        val invited: List<InvitedConvocatoria> = emptyList(),
        val followed: List<FollowedConvocatoria> = emptyList(),
        val followFeedUnavailable: Boolean = false,
        val myNameConflicts: List<RemoteMyNameConflict> = emptyList(),
        val facesPreview: Map<String, List<ConvocatoriaFace>> = emptyMap(),
        val organizersPreview: Map<String, ConvocatoriaFace> = emptyMap(),
    ) {
        /**
         * The agenda is not stored; it is rebuilt from the lists on each call, and how dates split
         * into upcoming and past depends on the now passed in.
         */
        fun agenda(now: Instant): OnePadelAgenda =
            OnePadelAgenda.build(organized, joined, followed, now, manual, invited)

        /** Whether one of the player's name conflicts is on [item]'s occurrence. */
        fun hasNameConflict(item: OnePadelAgendaItem): Boolean =
            myNameConflicts.any { canonicalUuid(it.occurrenceId) == item.occurrenceId }
    }

    /** The followed series' dates. */
    internal data class FollowedFeeds(val followed: List<FollowedConvocatoria>)

    /** Thrown by a load that a newer load or a [reset] overtook; [runSuperseded] drops it. */
    internal class Superseded : CancellationException("superseded")

    // All writes go through this flow, while outside readers only get the read-only state view.
    internal val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    // The default locale is read on every access, so a locale change shows up on the next card or
    // start without recreating the store.
    internal val dialect: OnePadelDialect get() = OnePadelDialect.of(Locale.getDefault())

    // Bumped by every load and reset; a load publishes only while it is still the latest.
    private val generation = AtomicInteger()
    // Both mapConcurrently calls receive this same Semaphore, so registration details and followed
    // feeds, which run during the same load, draw on the same four permits.
    private val permits = Semaphore(4)

    /** Forgets everything loaded, so a new account never sees the previous one's agenda. */
    fun reset() {
        /**
         * The counter is bumped before the state is cleared, so a load still in flight fails its
         * generation check and throws Superseded instead of writing the old account's agenda back.
         */
        generation.incrementAndGet()
        mutableState.value = State()
    }

    /** Loads the agenda, reporting failures in the state. */
    suspend fun loadMyConvocatorias() = runSuperseded {
        // runReporting receives the connectivity provider, a callback that toggles isLoading, and
        // setError for failures. runSuperseded drops the Superseded thrown by an overtaken load.
        runReporting(connectivity, { loading -> mutableState.update { it.copy(isLoading = loading) } }, ::setError) {
            refreshMySeries()
        }
    }

    /** Fetches the whole agenda (showing the cached copy while the state is empty) and keeps it. */
    internal suspend fun refreshMySeries() {
        // Signing out makes this throw before the generation is bumped, so a failed call like this
        // never overtakes a load already running.
        val userId = auth.currentUserId ?: throw ConvocatoriaException(ConvocatoriaError.NotSignedIn)
        // This load's ticket; any later load or reset makes it stale.
        val load = generation.incrementAndGet()
        // The cached copy is used only while the state has nothing to show, such as after reset. A
        // state that already holds lists keeps them on screen while it refetches.
        if (cache != null && state.value.agenda(Instant.now()) == OnePadelAgenda.EMPTY) {
            loadCachedAgendaSnapshot(cache, userId)?.let { snapshot -> mutableState.update { it.showing(snapshot) } }
        }
        // Runs after any cached copy is shown and before the first fetch; if it throws, nothing is
        // fetched.
        onBeforeLoad()
        // If an awaited fetch throws, coroutineScope cancels the other fetches and the load fails.
        // Followed feeds come back as a Result and a conflict failure comes back as null, so
        // neither can fail the load this way.
        val loaded = coroutineScope {
            val series = async { fetchAgendaSeriesRaw() }
            val occurrences = async { fetchAgendaOccurrencesRaw() }
            val registrations = async { fetchAgendaRegistrationsRaw() }
            val manual = async { fetchManual() }
            val invited = async { fetchInvited() }
            val followed = async { fetchFollowedFeedsResult() }
            val conflicts = async { fetchConflicts() }
            // Keys are canonical ids, so an occurrence's seriesId still matches when its case or
            // spacing differs. An occurrence with no matching series gets a null title and passes
            // nulls for the series site and schedule rule.
            val seriesById = series.await().associateBy { canonicalUuid(it.id) }
            val organized = occurrences.await().map { occurrence ->
                val owner = seriesById[canonicalUuid(occurrence.seriesId)]
                OrganizedConvocatoria(
                    occurrence,
                    owner?.title,
                    site = ConvocatoriaSite.resolve(owner?.site, occurrence.siteOverride),
                    recurrence = OnePadelRecurrence.parse(owner?.scheduleRule),
                )
            }
            val feeds = followed.await()
            // The fallbacks below are taken from the state at this moment, which may be the cached
            // snapshot shown above.
            val current = state.value
            current.copy(
                organized = organized,
                joined = registrations.await().mapConcurrently(permits) { joined(it) },
                manual = manual.await(),
                invited = invited.await(),
                followed = feeds.getOrNull()?.followed ?: current.followed,
                followFeedUnavailable = feeds.isFailure,
                myNameConflicts = conflicts.await() ?: current.myNameConflicts,
            )
        }
        // The previews are asked for every agenda date, upcoming and past.
        val ids = loaded.agenda(Instant.now()).let { it.upcoming + it.past }.map { it.occurrenceId }
        // If the faces request fails, faces is null and the previous face previews are kept below;
        // null organizers work the same way.
        val faces = runCatchingSuspend { client.fetchOccurrenceFacesPreview(ids) }.getOrNull()
        val organizers = fetchFacesOrganizers(ids)
        // This check sits after all network work and before the first write, so a stale load
        // neither publishes nor saves to the cache.
        if (generation.get() != load) throw Superseded()
        // Face rows are grouped by canonical occurrence id: three rows for one date give one entry
        // holding three faces. A row whose id is not a UUID goes under the empty key. For
        // organizers, associate keeps the last row when one date appears twice.
        val agenda = loaded.copy(
            facesPreview = faces?.groupBy { canonicalUuid(it.occurrenceId).orEmpty() }
                ?.mapValues { (_, rows) -> rows.map(ConvocatoriaFace::of) } ?: loaded.facesPreview,
            organizersPreview = organizers?.associate { canonicalUuid(it.occurrenceId).orEmpty() to ConvocatoriaFace.organizer(it) }
                ?: loaded.organizersPreview,
        )
        // The loaded lists replace the state, but isLoading, error and the save flags come from
        // the state at publish time. Other code may change those while the fetch runs.
        mutableState.update {
            agenda.copy(isLoading = it.isLoading, error = it.error, siteSaveFailed = it.siteSaveFailed, openingSaveFailed = it.openingSaveFailed)
        }
        // The snapshot is saved only after a successful publish, tagged with the user id and the
        // current time in milliseconds.
        cache?.let {
            saveAgendaSnapshot(
                it,
                OnePadelAgendaCache.Snapshot(
                    userId, System.currentTimeMillis(), organized = agenda.organized, joined = agenda.joined,
                    manual = agenda.manual, invited = agenda.invited, followed = agenda.followed,
                    followFeedUnavailable = agenda.followFeedUnavailable, myNameConflicts = agenda.myNameConflicts,
                    facesPreview = agenda.facesPreview, organizersPreview = agenda.organizersPreview,
                ),
            )
        }
    }

    // Replaces only the lists and previews; loading, error and save flags stay as they are.
    private fun State.showing(snapshot: OnePadelAgendaCache.Snapshot) = copy(
        organized = snapshot.organized, joined = snapshot.joined, manual = snapshot.manual,
        invited = snapshot.invited, followed = snapshot.followed, followFeedUnavailable = snapshot.followFeedUnavailable,
        myNameConflicts = snapshot.myNameConflicts, facesPreview = snapshot.facesPreview,
        organizersPreview = snapshot.organizersPreview,
    )

    // A registration with the date's details; a date that can't be read keeps only the registration.
    private suspend fun joined(registration: RemoteOccurrenceRegistration): JoinedConvocatoria {
        // A failed detail fetch leaves every detail null and the recurrence ONCE, so one
        // unreadable date does not fail the whole load.
        val detail = runCatchingSuspend { client.fetchOccurrence(registration.occurrenceId, null) }.getOrNull()
        val occurrence = detail?.occurrence
        return JoinedConvocatoria(
            registration, detail?.displayTitle, occurrence?.startsAtInstant, occurrence?.capacity, detail?.site,
            detail?.confirmedCount, occurrence?.status, detail?.recurrence ?: OnePadelRecurrence.ONCE,
            occurrence?.registrationOpensAtInstant, occurrence?.timeZone,
        )
    }

    internal suspend fun manualConvocatorias(): List<ManualConvocatoria> =
        client.fetchMyManualEntries().map { ManualConvocatoria(it) }

    internal suspend fun invitedConvocatorias(): List<InvitedConvocatoria> =
        client.fetchMyOccurrenceInvites().map { InvitedConvocatoria(it) }

    // A series whose feed comes back null adds no dates. Each feed's dates carry the series title,
    // the follow's notification flag and the parsed schedule rule, and flatten merges all series
    // into one list. Any fetch that throws fails the whole followed list.
    internal suspend fun fetchFollowedFeeds(): FollowedFeeds =
        FollowedFeeds(
            client.fetchMySeriesFollows().mapConcurrently(permits) { follow ->
                val feed = client.fetchSeriesOccurrences(follow.seriesId, null) ?: return@mapConcurrently emptyList()
                feed.occurrences.map {
                    FollowedConvocatoria(it, feed.series.title, follow.notificationsEnabled, OnePadelRecurrence.parse(feed.series.scheduleRule))
                }
            }.flatten(),
        )

    /** The card of [item], with the faces and organizer of its preview. */
    fun cardModel(item: OnePadelAgendaItem): ConvocatoriaCardModel =
        ConvocatoriaCardModel.make(item, dialect, Instant.now(), ZoneId.systemDefault())
            .withFaces(state.value.facesPreview[item.occurrenceId])
            .withOrganizer(state.value.organizersPreview[item.occurrenceId])

    /** One notice per name conflict of the player, titled and linked after its agenda date. */
    fun nameConflictNotices(): List<ConvocatoriaNameConflictNotice> {
        // The lookup uses the canonical conflict id, the same comparison hasNameConflict makes
        // against item ids.
        val items = state.value.agenda(Instant.now()).let { it.upcoming + it.past }.associateBy { it.occurrenceId }
        return state.value.myNameConflicts.mapNotNull { conflict ->
            val id = canonicalUuid(conflict.occurrenceId) ?: return@mapNotNull null
            // A conflict on a date missing from the agenda still gets a notice, with a null title
            // and a link that has no share token.
            val item = items[id]
            ConvocatoriaNameConflictNotice(
                id, conflict.nameKey, conflict.displayName, conflict.memberCount, item?.title,
                ConvocatoriaInvite(id, item?.shareToken).linkText,
            )
        }
    }

    /**
     * Starts [item]'s tournament on [organizer] from its roster. False when the card can't start it
     * (outside the start window, roster unreadable or empty, names to settle): the detail opens.
     */
    suspend fun startFromCard(item: OnePadelAgendaItem, organizer: OrganizerSession): Boolean {
        if (!item.canStartFromCard(Instant.now())) return false
        // The Ref lets loadRoster fill the roster inside the block while the block returns the
        // conflicts. If either call fails or the conflict reply is null, the function returns
        // false.
        val roster = Ref.ObjectRef<List<RemoteOccurrenceRosterEntry>>()
        val conflicts = runCatchingSuspend {
            loadRoster(roster, item.occurrenceId)
            client.fetchOccurrenceNameConflicts(item.occurrenceId)
        }.getOrNull() ?: return false
        val scheduled = item.occurrenceStatus == TournamentOccurrenceStatus.SCHEDULED
        // Availability looks at the roster, the conflicts and whether the date is still scheduled.
        if (!ConvocatoriaStartAvailability.of(roster.element, conflicts, scheduled).canStart) return false
        val players = ConvocatoriaRoster.playerInputs(roster.element)
        // Even when availability allows a start, a roster that yields no player inputs stops it.
        if (players.isEmpty()) return false
        val name = item.retaName(dialect, ZoneId.systemDefault())
        // The alias is used as the display name when there is one. This call is outside
        // runCatching, so a failure here reaches the caller.
        organizer.startFromOccurrence(item.occurrenceId, players, name.alias ?: name.name, name.name)
        return true
    }

    /** Creates the series and its first date of [draft]; true once both exist. */
    suspend fun createSeriesAndOccurrence(draft: ConvocatoriaCreateDraft): Boolean {
        val userId = auth.currentUserId
        // Sign-in is checked up front: the error is set directly and isLoading is never touched.
        if (userId == null) { setError(ConvocatoriaError.NotSignedIn); return false }
        // Set by the inner create; it stays false when runReporting reports a failure or the run
        // is superseded.
        val created = Ref.BooleanRef()
        // Clears the previous attempt's save-failure flags so they don't show during the new one.
        mutableState.update { it.copy(siteSaveFailed = false, openingSaveFailed = false) }
        runSuperseded {
            runReporting(connectivity, { loading -> mutableState.update { it.copy(isLoading = loading) } }, ::setError) {
                createSeriesAndOccurrence(draft, ZoneId.systemDefault(), userId, created)
            }
        }
        // True only once the series and its first date both exist.
        return created.element
    }

    // Changes only the error; passing null clears it.
    internal fun setError(error: ConvocatoriaError?) {
        mutableState.update { it.copy(error = error) }
    }
}
