/*
 * Builds the app's backend graph once per instance. It reads the configuration, wraps the given
 * session store in an AuthStore, and creates one SupabaseHttp over a single OkHttpClient, which
 * every feature client then uses. Properties initialise in declaration order, so a client that
 * takes another (auth takes facebook, friends takes sync) is declared after it.
 */
package com.tellarex.core.backend

import com.tellarex.core.auth.AuthService
import com.tellarex.core.auth.AuthStore
import com.tellarex.core.auth.PhoneSignInAvailability
import com.tellarex.core.auth.SessionStore
import com.tellarex.core.auth.SupabaseAuthService
import com.tellarex.core.auth.SupabaseWhatsAppLoginService
import com.tellarex.core.live.LiveFollowingClient
import com.tellarex.core.live.LiveTimerClient
import com.tellarex.core.live.SupabaseLiveFollowingClient
import com.tellarex.core.live.SupabaseLiveTimerClient
import com.tellarex.core.notices.HomeNoticesClient
import com.tellarex.core.notices.SupabaseHomeNoticesClient
import okhttp3.OkHttpClient

/**
 * The Supabase adapter: one [SupabaseHttp] over the session kept in [sessionStore], and every
 * backend client built on it. With an unconfigured [config] the clients refuse every call with
 * [AuthServiceError.NotConfigured].
 */
class SupabaseBackend(sessionStore: SessionStore) {
    /**
     * BackendConfig reads its system properties when it is constructed, so properties set after
     * this backend exists are never seen.
     */
    val config = BackendConfig()
    val authStore = AuthStore(sessionStore)
    /**
     * Every client below shares this one HTTP layer, and with it the same authenticated session
     * from authStore.
     */
    private val http = SupabaseHttp(config, OkHttpClient(), authStore)

    val sync = SupabaseSyncClient(http)
    val facebook: FacebookCodeExchange = FacebookGraphExchange(http, "YOUR_FACEBOOK_APP_ID")
    val auth: AuthService = SupabaseAuthService(http, sessionStore, facebook)
    val phoneSignIn = PhoneSignInAvailability(http)
    val whatsApp = SupabaseWhatsAppLoginService(http)
    val live: LiveFollowingClient = SupabaseLiveFollowingClient(http)
    val liveTimer: LiveTimerClient = SupabaseLiveTimerClient(http)
    val friends = SupabaseFriendsClient(http, sync)
    val friendMarks: OnePadelFriendMarksClient = SupabaseFriendMarksClient(http)
    val openRetas: OpenRetasClient = SupabaseOpenRetasClient(http)
    /**
     * One SupabasePersonGameClient serves three interfaces, so personGame, reports and
     * hideFromStrangers are the same object seen through different types.
     */
    private val people = SupabasePersonGameClient(http)
    val personGame: PersonGameClient = people
    val reports: ReportClient = people
    val hideFromStrangers: HideFromStrangersClient = people
    val seriesInvites: SeriesInviteClient = SupabaseSeriesInviteClient(http)
    val manualEntries: ManualEntriesClient = SupabaseManualEntriesClient(http)
    val occurrenceInvites: OccurrenceInvitesClient = SupabaseOccurrenceInvitesClient(http)
    val invitationPreview: InvitationPreviewClient = SupabaseInvitationPreviewClient(http)
    val homeNotices: HomeNoticesClient = SupabaseHomeNoticesClient(http)
    val googleContacts = GoogleContactsImporter(http)
    val appFlags: AppFlagsClient = SupabaseAppFlagsClient(http)

    /** Refreshes the session now when its access token expires within a few minutes. */
    suspend fun refreshSessionIfExpiringSoon() {
        http.refresher.refreshIfExpiringSoon()
    }
}
