package com.tellarex.app

import com.tellarex.core.organizer.MasterPage
import android.app.Application
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityManager
import androidx.core.content.pm.PackageInfoCompat
import com.tellarex.app.feature.circle.PhoneContactsImporter
import com.tellarex.app.platform.FileDocumentStore
import com.tellarex.app.platform.account.AndroidProviderPhotoInspector
import com.tellarex.app.platform.account.FileProfilePhotoStore
import com.tellarex.app.platform.account.KeystoreSessionStore
import com.tellarex.app.platform.account.NetworkConnectivity
import com.tellarex.app.platform.account.ProfilePhotoPreparer
import com.tellarex.app.platform.account.SharedPreferencesKeyValueStore
import com.tellarex.app.platform.convocatoria.AndroidConflictNotificationCenter
import com.tellarex.app.platform.convocatoria.AppConvocatoriaPeople
import com.tellarex.app.platform.convocatoria.AppSeriesResultsInterpreter
import com.tellarex.app.platform.convocatoria.GeocoderPlaceSearcher
import com.tellarex.app.platform.health.AndroidHealthConnect
import com.tellarex.app.platform.health.WatchWorkoutInbox
import com.tellarex.app.platform.live.LiveFollowAutopilot
import com.tellarex.app.platform.openretas.AndroidOpenRetasLocator
import com.tellarex.app.platform.push.FirebasePushSystem
import com.tellarex.app.platform.round.AndroidRoundAlerts
import com.tellarex.app.platform.update.isInstalledFromGooglePlay
import com.tellarex.app.platform.wear.PlayServicesWearDataLayer
import com.tellarex.app.platform.wear.watchErrorText
import com.tellarex.app.platform.wear.watchLanguage
import com.tellarex.app.platform.wear.watchExtras
import com.tellarex.app.platform.wear.WatchRevisions
import com.tellarex.app.platform.wear.WatchWorkoutReceiver
import com.tellarex.app.platform.wear.WearLiveFollowSender
import com.tellarex.app.platform.wear.WearSessionManager
import com.tellarex.app.ui.format.localizedName
import com.tellarex.app.ui.shell.OnePadelLinkRouter
import com.tellarex.core.auth.AuthFlow
import com.tellarex.core.auth.AuthStore
import com.tellarex.core.auth.FacebookNativeSignIn
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.backend.CloudSyncClient
import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.NoOpSyncClient
import com.tellarex.core.backend.TellaRexFlags
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.core.backend.OnePadelPushEnvironment
import com.tellarex.core.backend.OnePadelPushRegistrar
import com.tellarex.core.backend.OpenRetasClient
import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.backend.SupabaseCloudSyncClient
import com.tellarex.core.friends.OnePadelFriends
import com.tellarex.core.friends.OnePadelFriendsSearch
import com.tellarex.core.friends.asDirectory
import com.tellarex.core.live.LiveOrganizerSource
import com.tellarex.core.live.LiveServerClockService
import com.tellarex.core.live.LiveTimerClient
import com.tellarex.core.live.LiveTimerCoordinator
import com.tellarex.core.live.NoOpLiveTimerClient
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.notices.HomeNoticesSource
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.RoundAlerts
import com.tellarex.core.people.OnePadelHiddenPeople
import com.tellarex.core.people.asPrivacyClient
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.profile.OnePadelProviderPhotoModel
import com.tellarex.core.profile.ProfileStore
import com.tellarex.core.results.OnePadelResultReader
import com.tellarex.core.results.ReceivedTournamentHistoryStore
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.ConvocatoriaNameConflictNotifier
import com.tellarex.core.series.ConvocatoriaPeople
import com.tellarex.core.series.ConvocatoriaPlaceSearcher
import com.tellarex.core.series.ConvocatoriaRoute
import com.tellarex.core.series.ConvocatoriasStore
import com.tellarex.core.series.NoOpenRetaVenueLocator
import com.tellarex.core.series.OnePadelAgendaCache
import com.tellarex.core.series.OpenRetaEntryMode
import com.tellarex.core.series.OpenRetaPublishModel
import com.tellarex.core.series.OpenRetaTrips
import com.tellarex.core.series.OpenRetaVenueLocator
import com.tellarex.core.series.OpenRetasLocationModel
import com.tellarex.core.series.OpenRetasLocator
import com.tellarex.core.series.OpenRetasModel
import com.tellarex.core.series.SeriesSyncClient
import com.tellarex.core.series.SupabaseSeriesSyncClient
import com.tellarex.core.store.DocumentStore
import com.tellarex.core.store.StandingsPreferencesStore
import com.tellarex.core.store.TournamentHistoryStore
import com.tellarex.core.sync.AccountProfileLifecycle
import com.tellarex.core.sync.AccountSync
import com.tellarex.core.sync.asGuestResultClient
import com.tellarex.core.sync.OnePadelGuestResultModel
import com.tellarex.core.sync.OrganizerLiveSource
import com.tellarex.core.sync.SupabaseReceivedHistorySource
import com.tellarex.core.update.AppUpdateNoticeSource
import com.tellarex.core.update.HttpRemoteVersionClient
import com.tellarex.engine.NameCollator
import com.tellarex.watchlink.LiveWatchFollow
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Whether this page counts as on-court; the setup pages (home, player list,
// config, ready) do not.
internal fun MasterPage.isOnCourt(): Boolean =
    when (this) {
        // With no else branch, a new MasterPage case must be classified here before this compiles.
        MasterPage.Home, MasterPage.PlayerList,
        MasterPage.Config, MasterPage.Ready -> false
        is MasterPage.Round, is MasterPage.ResultInput,
        MasterPage.Standings, MasterPage.Session -> true
    }

/**
 * Composition root — wires every Android platform object and shared model once per app process. Screens read their
 * dependencies from here; the shared models (friends, people book, profiles, results, organizer session) exist exactly
 * once. It also owns app-wide concerns that live for the whole process: the connectivity monitor and the deep-link router.
 */
class AppContainer(val application: Application) {
    /**
     * This block runs first among the initializers, so the log sink is in place before any
     * property below is built and can log.
     */
    init {
        // Core log lines go to logcat under an "OnePadel.<category>" tag.
        OnePadelLog.sink = { category, message -> Log.w("OnePadel.$category", message) }
    }

    /** Process-scoped work that must outlive any single ViewModel. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Routes an incoming deep link to [completeAuthCallback]. */
    val links = OnePadelLinkRouter(::completeAuthCallback)

    /** File store for the archived-tournament JSON and the organizer snapshot, rooted at `filesDir/documents`. */
    val documents: DocumentStore = FileDocumentStore(File(application.filesDir, "documents"))

    /**
     * History and standings share the same document store as the organizer archive.
     */
    val history = TournamentHistoryStore(documents)
    val standingsPreferences = StandingsPreferencesStore(documents)

    /** Scalar preferences. One shared store. */
    val prefs: KeyValueStore = SharedPreferencesKeyValueStore(application)

    /** Tracks network reachability; consulted before server calls. */
    val connectivity: ConnectivityProvider = NetworkConnectivity(application)

    /** The Supabase adapter; its session is kept in the no-backup files dir. */
    val backend = SupabaseBackend(KeystoreSessionStore(application.noBackupFilesDir))

    /** Remote app flags. Only active when the backend is configured and not under Robolectric. */
    val appFlags = TellaRexFlags(
        backend.appFlags,
        prefs,
        appScope,
        backend.config.isConfigured && Build.FINGERPRINT != "robolectric",
    ).also { it.refresh() }

    /** Update availability for the "version available" banner. Only active on non-debuggable builds outside
     *  Robolectric; an unreadable installed version counts as the newest. */
    val updateNotice = AppUpdateNoticeSource(
        HttpRemoteVersionClient(System.getProperty("tellarex.update.url", HttpRemoteVersionClient.DEFAULT_URL)),
        prefs,
        appScope,
        runCatching {
            // `getPackageInfo` can throw for an unknown package name. The fallback
            // `Long.MAX_VALUE` makes the installed build compare as newest, so no update banner is
            // offered.
            PackageInfoCompat.getLongVersionCode(application.packageManager.getPackageInfo(application.packageName, 0))
        }.getOrDefault(Long.MAX_VALUE),
        isInstalledFromGooglePlay(application),
        (application.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0 &&
            Build.FINGERPRINT != "robolectric",
    ).also { it.refresh() }

    /** Home announcements, refreshed whenever the auth identity changes. The device locale's language tag leads. */
    val homeNotices = HomeNoticesSource(
        backend.homeNotices,
        prefs,
        appScope,
        "1.5",
        { listOf(Locale.getDefault().toLanguageTag()) },
        backend.config.isConfigured && Build.FINGERPRINT != "robolectric",
    ).also { source ->
        appScope.launch {
            // `distinctUntilChanged` drops repeated emissions with the same `userId`, so a state
            // change that keeps the identity does not refetch notices. Only an actual identity
            // change reaches `onIdentity`.
            backend.authStore.state.map { it.userId }.distinctUntilChanged().collect { source.accountChanged(it) }
        }
    }

    /**
     * This getter always returns `backend.authStore` and holds no state of its own.
     */
    val authStore: AuthStore
        get() = backend.authStore

    /** The English-vs-Spanish player dialect for user-facing copy, from the device locale. */
    val dialect: () -> OnePadelDialect = { OnePadelDialect.of(Locale.getDefault()) }

    /** Whether the active app language is Spanish. */
    val isSpanish: () -> Boolean = { dialect().isSpanish }

    /** The local-notification sink for round alerts. */
    val roundAlerts: RoundAlerts = AndroidRoundAlerts(application)

    /** The organizer session. The gate stays open when the backend is unconfigured and otherwise requires a signed-in
     *  account; touches are disallowed under Robolectric and while touch exploration (a screen reader) is on. */
    val organizer = OrganizerSession(
        documents = documents,
        history = history,
        preferences = standingsPreferences,
        alerts = roundAlerts,
        scope = appScope,
        dialect = dialect,
        keepsHistory = { !backend.config.isConfigured || backend.authStore.isAuthenticated },
        collator = NameCollator.default,
        momentsEnabled = {
            Build.FINGERPRINT != "robolectric" &&
                application.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled != true
        },
    )

    /** Whether the organizer's current master page is an on-court page. */
    val organizerIsOnCourt: StateFlow<Boolean> = organizer.state
        .map { it.currentMasterPage.isOnCourt() }
        .stateIn(appScope, SharingStarted.Eagerly, organizer.state.value.currentMasterPage.isOnCourt())

    /**
     * This adapts the organizer session as the live source, so it reflects the single shared
     * `organizer`.
     */
    val liveSource: LiveOrganizerSource = OrganizerLiveSource(organizer)

    /** Live timers are inert when no backend is configured or under Robolectric. */
    private val liveTimersEnabled: Boolean = backend.config.isConfigured && Build.FINGERPRINT != "robolectric"
    /**
     * With timers disabled, the no-op client stands in, so the clock service and autopilot fan-out
     * still have a client.
     */
    val liveTimerClient: LiveTimerClient = if (liveTimersEnabled) backend.liveTimer else NoOpLiveTimerClient()

    /** One server-clock service per process, shared by every live timer. */
    val liveClock = LiveServerClockService(client = liveTimerClient, scope = appScope, monotonic = { SystemClock.elapsedRealtime() })

    /**
     * Entries are never removed. The map holds one coordinator per distinct key for the life of
     * the process.
     */
    private val liveTimers: MutableMap<String, LiveTimerCoordinator> = mutableMapOf()

    /** One coordinator per occurrence, held for the process lifetime, so every view of the same occurrence shares it.
     *  Returns null when live timers are disabled. */
    fun liveTimer(occurrenceId: String): LiveTimerCoordinator? {
        // When timers are disabled, nothing is created or cached, so callers must handle null.
        if (!liveTimersEnabled) return null
        // The cache key is canonicalized, with an uppercase fallback when `canonicalUuid()` yields
        // null, so "abc" and "ABC" share the key "ABC". The coordinator itself keeps the raw id of
        // the first caller.
        val key = occurrenceId.canonicalUuid() ?: occurrenceId.uppercase() // ids compare canonicalized, never by raw case
        return liveTimers.getOrPut(key) {
            // Built with the raw `occurrenceId`, not `key`. A later lookup that differs only in
            // case reuses this instance and its original spelling.
            LiveTimerCoordinator(
                organizer = organizer, occurrenceId = occurrenceId, client = liveTimerClient,
                serverClock = liveClock, scope = appScope, connectivity = connectivity,
                readServerTimer = {
                    // Reads the server timer from the live snapshot; no snapshot means no timer.
                    LiveTimerCoordinator.ServerTimerRead(backend.live.fetch(occurrenceId, null)?.timer)
                },
            )
        }
    }

    /** The Wear OS live-follow sender, or null where it can't be created. */
    val wearLiveFollow: WearLiveFollowSender? by lazy { WearLiveFollowSender.createOrNull(application) }

    /** Live-follow autopilot; its triggers are enabled only when live timers are. */
    val liveAutopilot: LiveFollowAutopilot by lazy {
        // Lazy, so the autopilot and its `start()` launch happen on first access, not at container
        // construction.
        LiveFollowAutopilot(
            context = application,
            client = backend.live,
            timerClient = liveTimerClient,
            watch = { wearLiveFollow },
            followMessage = { occurrenceId, inviteToken, organizerRef, title, startsAt ->
                LiveWatchFollow(
                    supabaseUrl = backend.config.supabaseUrl, anonKey = backend.config.supabaseAnonKey,
                    occurrenceId = occurrenceId.canonicalUuid() ?: occurrenceId, shareToken = inviteToken,
                    personId = organizerRef,
                    title = title,
                    viewerName = profiles.profile.value?.name?.takeIf { it.isNotBlank() },
                    startsAtEpochMillis = startsAt?.toEpochMilli(),
                )
            },
            // The signed-in player's person id and name.
            profile = {
                // Read on each call, not captured at construction, so the current profile is
                // always used. `profiles` is declared below. This lazy block must not be first
                // touched before `profiles` has been initialized.
                val profile = profiles.profile.value
                profile?.personID?.rawValue to profile?.name
            },
            prefs = prefs, dialect = dialect, scope = appScope, isEnabled = liveTimersEnabled,
            onPublished = { backend.refreshSessionIfExpiringSoon() },
        )
        .also { autopilot -> appScope.launch { stopAutopilotOnAccountChange(autopilot) } }
    }

    /** The single offline-first contact book. */
    val people = OnePadelPeopleBook(documents)

    /** The local profile + its photo file. */
    val profiles = ProfileStore(documents, FileProfilePhotoStore(File(application.filesDir, "profile/photo.jpg")), people)

    /** The server-backed hidden-people model. */
    val hiddenPeople = OnePadelHiddenPeople(prefs, backend.sync.asPrivacyClient(), backend.authStore)

    /** Local cache of received tournaments. */
    val receivedHistory = ReceivedTournamentHistoryStore(documents)

    /** Reader over own and received tournament results. */
    val results = OnePadelResultReader(
        localStore = history, receivedStore = receivedHistory,
        source = SupabaseReceivedHistorySource(backend.sync) { profiles.profile.value?.personID },
        account = backend.authStore, scope = appScope,
    )

    /** Friend marks + suggestions. */
    val friends = OnePadelFriends(
        client = backend.friendMarks, prefs = prefs, auth = backend.authStore,
        book = people, records = results.state.map { it.records },
        viewer = profiles.profile.map { it?.personID }, hidden = hiddenPeople.hidden, scope = appScope,
    )

    /**
     * Init blocks and property initializers run in textual order, so this must stay below
     * `friends`, `backend` and `connectivity`. Moved above them, it would read fields that are not
     * yet initialized.
     */
    init { friends.start(backend.authStore.accountChanges, connectivity.isConnected) }

    /** Cloud sync. Without Supabase configuration it stays a no-op. */
    private val cloudClient: CloudSyncClient<TournamentRecord> =
        if (backend.config.isConfigured) SupabaseCloudSyncClient(backend.sync, ProfilePhotoPreparer::thumbnail) else NoOpSyncClient()

    /** The sync engine wired to the on-disk history. */
    val sync = AccountSync(
        cloudClient,
        fetchHostedRecords = (cloudClient as? SupabaseCloudSyncClient)?.let { it::fetchHostedRecords },
        auth = backend.authStore,
        history = history,
        people = people,
        profiles = profiles,
        hiddenPeople = hiddenPeople,
        receivedStore = receivedHistory,
        results = results,
        documents = documents,
        prefs = prefs,
        connectivity = connectivity,
        scope = appScope,
    )

    /**
     * Device-token registration. Debuggable builds register against the sandbox environment. Inert when the backend is
     * unconfigured or under Robolectric.
     */
    val push = OnePadelPushRegistrar(
        client = backend.sync,
        system = FirebasePushSystem(application),
        userId = { backend.authStore.currentUserId },
        isSpanish = isSpanish,
        region = { Locale.getDefault().country },
        environment = if (application.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
        ) {
            // Chosen when the FLAG_DEBUGGABLE bit is set. The infix `and` binds tighter than `!=`,
            // so the mask is applied before the comparison with zero.
            OnePadelPushEnvironment.SANDBOX
        } else {
            // Non-debuggable builds register against production.
            OnePadelPushEnvironment.PRODUCTION
        },
        isEnabled = backend.config.isConfigured && Build.FINGERPRINT != "robolectric",
    )

    /** The provider-photo model, bound to the friends client (null when unconfigured). */
    val providerPhoto = OnePadelProviderPhotoModel(
        client = backend.friends.takeIf { backend.config.isConfigured },
        profiles = profiles,
    )

    /**
     * Must follow `sync`, `push` and `providerPhoto`, since it reads `sync.profile` and
     * `sync.service` at construction.
     */
    private val accountLifecycle: AccountProfileLifecycle =
        AccountProfileLifecycle(profiles, sync.profile, sync.service, push = push, photoInspector = AndroidProviderPhotoInspector(), prefs = prefs, providerPhoto = providerPhoto)

    /** Removes a default provider photo; only when the backend is configured and not under Robolectric. */
    fun cleanUpDefaultProviderPhoto() {
        // These are the same conditions that gate the other backend-dependent sources. Otherwise
        // nothing is launched.
        if (!backend.config.isConfigured || Build.FINGERPRINT == "robolectric") return
        appScope.launch { accountLifecycle.cleanUpDefaultProviderPhoto() }
    }

    /**
     * Fire-and-forget on the process scope, so the refresh outlives the caller. Failures are not
     * reported back here.
     */
    fun refreshPush() {
        appScope.launch { push.refresh() }
    }

    /** The sign-in facade. */
    val authFlow = AuthFlow(
        service = backend.auth,
        store = backend.authStore,
        lifecycle = accountLifecycle,
        backgroundScope = appScope,
        asksFacebookFriends = { appFlags.awaitFacebookFriendsAtSignIn() },
    )

    /** Facebook callbacks that did not complete a sign-in. */
    private val facebookFriendsReturnEvents = MutableSharedFlow<String>()
    /**
     * No replay and no buffer. An emission made while nothing is collecting is dropped. With
     * collectors present, `emit` suspends until each has received the value.
     */
    val facebookFriendsReturns: SharedFlow<String> = facebookFriendsReturnEvents.asSharedFlow()

    /** Handles an auth callback link. A native Facebook callback that doesn't complete a sign-in is forwarded to
     *  [facebookFriendsReturns]; any other link is handled by its query parameter names. */
    fun completeAuthCallback(url: String) {
        // A native Facebook callback never falls through to the query-name parsing below.
        if (FacebookNativeSignIn.isCallback(url)) {
            // The link is forwarded only when `completeFacebookNative` returns false, meaning it
            // did not complete a sign-in.
            appScope.launch { if (!authFlow.completeFacebookNative(url)) facebookFriendsReturnEvents.emit(url) }
            return
        }
        val keys = url.substringAfter('?', "").substringBefore('#')
            .split('&').map { it.substringBefore('=') }
        // The full URL is passed alongside the names, so values can still be read from it.
        appScope.launch { completeAuthCallback(keys, url) }
    }

    /** The friends search facade, cached per signed-in user. */
    private var friendsSearch: Pair<String?, OnePadelFriendsSearch>? = null

    /**
     * A single cached entry, keyed by the user id at call time. A null id, when signed out, is
     * cached like any other. Switching accounts, even back to an earlier one, builds a new search.
     */
    fun friendsSearch(): OnePadelFriendsSearch {
        // The id is read once, up front, so the stored key matches the one checked.
        val cacheUserId = backend.authStore.currentUserId // a different account gets a fresh search
        friendsSearch?.takeIf { it.first == cacheUserId }?.let { return it.second }
        return OnePadelFriendsSearch(
            importer = PhoneContactsImporter(application.contentResolver),
            directory = backend.friends.asDirectory(),
            book = people,
            isOffline = { connectivity.isConnected.value == false },
            googleContacts = backend.googleContacts,
            facebook = backend.facebook,
            regionCode = Locale.getDefault().country.ifEmpty { null },
            showsFacebook = appFlags.facebookFriendsConfirmed,
            facebookAvailability = { appFlags.awaitFacebookFriendsConfirmed() },
        ).also { friendsSearch = cacheUserId to it }
    }

    /** Guest final-result model for a result token. */
    fun guestResultModel(token: String) = OnePadelGuestResultModel(
        token = token,
        client = backend.sync.asGuestResultClient(),
        account = backend.authStore,
        receivedStore = receivedHistory,
        reader = results,
        viewer = { profiles.profile.value?.personID },
        isOffline = { connectivity.isConnected.value == false },
    )

    /** The convocatorias remote client, backed by the Supabase adapter. */
    val seriesClient: SeriesSyncClient =
        SupabaseSeriesSyncClient(backend.sync, backend.manualEntries, backend.occurrenceInvites)

    /** People for the convocatorias screens; ordered by the friends list recency. */
    val convocatoriaPeople: ConvocatoriaPeople = AppConvocatoriaPeople(
        peopleBook = people,
        hiddenPeople = hiddenPeople,
        profiles = profiles,
        relationOrder = { friends.list.value.recency },
    )

    /** Same-name conflict notices for convocatorias. */
    val nameConflictNotifier = ConvocatoriaNameConflictNotifier(
        center = AndroidConflictNotificationCenter(application),
        preferences = prefs,
    )

    /** Tells live convocatorias stores to re-derive their data. */
    private val convocatoriasChangedEvents =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * This is a change signal carrying no data, so a collector must re-read the current state
     * itself.
     */
    val convocatoriasChanged: SharedFlow<Unit> = convocatoriasChangedEvents.asSharedFlow()

    /**
     * Non-suspending, so it can be passed as a plain callback such as a detail store's `onChange`.
     */
    fun convocatoriasDidChange() {
        // `tryEmit` never suspends and, with the one-slot DROP_OLDEST buffer, never fails. Bursts
        // collapse into a single pending signal for a slow collector. With no collector, the
        // signal is dropped because nothing is replayed.
        convocatoriasChangedEvents.tryEmit(Unit)
    }

    /** Disk cache for the convocatorias agenda; null under Robolectric. Account changes are handled off the main thread. */
    val agendaCache: OnePadelAgendaCache? =
        if (Build.FINGERPRINT == "robolectric") null else OnePadelAgendaCache(File(application.noBackupFilesDir, "onepadel-agenda")).also { cache ->
            appScope.launch(Dispatchers.IO) { authStore.accountChanges.collect { cache.removeAll() } }
        }

    /** The open-reta remote client. */
    val openRetasClient: OpenRetasClient = backend.openRetas

    /** Device location for open retas. */
    val openRetasLocator: OpenRetasLocator = AndroidOpenRetasLocator(application)

    /** The open-retas model, created on first use and kept for the process. */
    val openRetas: OpenRetasModel by lazy { createOpenRetas() }

    /**
     * Reached only through the lazy `openRetas`, so one model exists per process.
     */
    private fun createOpenRetas(): OpenRetasModel {
        // The device locator doubles as the venue locator only if it implements that interface.
        // Otherwise the no-op locator is used.
        val venueLocator = openRetasLocator as? OpenRetaVenueLocator ?: NoOpenRetaVenueLocator
        val model = OpenRetasModel(
            client = openRetasClient,
            location = OpenRetasLocationModel(openRetasLocator, prefs),
            trips = OpenRetaTrips(venueLocator),
            connectivity = connectivity,
        )
        // With `Dispatchers.Main.immediate`, a call on the main thread runs `start()` up to its
        // first suspension before the model is returned.
        appScope.launch { resetOpenRetasOnAccountChange(model) }
        return model
    }

    /** The publish model for one series occurrence. */
    fun openRetaPublishModel(
        occurrenceId: String,
        isOpen: Boolean,
        entryMode: OpenRetaEntryMode,
        courtCost: String?,
        seriesId: String?,
    ) = OpenRetaPublishModel(occurrenceId, isOpen, entryMode, courtCost, seriesId, openRetasClient, connectivity)

    /** The convocatorias home store. */
    fun convocatoriasStore(): ConvocatoriasStore {
        // Refreshes the session first when it is about to expire.
        val refreshSession: suspend () -> Unit = { backend.refreshSessionIfExpiringSoon() }
        // A new store on every call, unlike the lazily shared open-retas model. All instances
        // share `agendaCache` and the session refresh run before loading.
        return ConvocatoriasStore(seriesClient, authStore, convocatoriaPeople, cache = agendaCache, connectivity = connectivity, onBeforeLoad = refreshSession)
    }

    /** Details store for a series/occurrence. */
    fun convocatoriaDetailStore(route: ConvocatoriaRoute): ConvocatoriaDetailStore =
        ConvocatoriaDetailStore(route, seriesClient, authStore, convocatoriaPeople, AppSeriesResultsInterpreter, connectivity = connectivity, onChanged = ::convocatoriasDidChange)

    /** Place search backed by the Android geocoder. */
    fun placeSearcher(): ConvocatoriaPlaceSearcher = GeocoderPlaceSearcher(application)

    /**
     * The wear-side session manager — sends the organizer state and watch extras over the data layer, with revisions
     * persisted in [prefs].
     */
    val wear = WearSessionManager(
        organizer = organizer,
        dataLayer = PlayServicesWearDataLayer.createOrNull(application),
        revisions = WatchRevisions(prefs),
        extras = watchExtras(
            players = organizer.state.map { it.players },
            book = people,
            profile = profiles.profile,
            hidden = hiddenPeople.hidden,
            records = results.state.map { it.records }.distinctUntilChanged(),
            formatName = { format -> format.localizedName(application.resources) },
            dialect = dialect,
        ),
        language = { watchLanguage(application) },
        errorText = { failure -> watchErrorText(application, failure) },
        scope = appScope,
    ).also { manager ->
        manager.start()
    }

    /** Workouts finished on the watch, written through Health Connect. */
    val watchWorkouts = WatchWorkoutInbox(prefs = prefs, healthConnect = AndroidHealthConnect(application), scope = appScope)
    /**
     * Null where the receiver cannot be created. Pending workouts are collected only when it
     * exists.
     */
    val watchWorkoutReceiver = WatchWorkoutReceiver.createOrNull(application, watchWorkouts)?.also { receiver ->
        receiver.collectPending(appScope)
    }

    /**
     * Sync starts only after every other property in the container has been constructed, including
     * the wear manager and the watch workout receiver. Keep this block last.
     */
    init { sync.start() }
}
