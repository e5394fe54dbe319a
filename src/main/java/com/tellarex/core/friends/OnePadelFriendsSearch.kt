package com.tellarex.core.friends

import com.tellarex.core.auth.FacebookNativeSignIn
import com.tellarex.core.auth.Pkce
import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.FacebookCodeExchange
import com.tellarex.core.backend.OnePadelConsentError
import com.tellarex.core.backend.OnePadelDirectoryMatch
import com.tellarex.core.backend.OnePadelFacebookFriendsOutcome
import com.tellarex.core.backend.OnePadelFriendAccount
import com.tellarex.core.backend.OnePadelFriendsConsent
import com.tellarex.core.backend.OnePadelFriendsSettings
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.engine.NameCollator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.tellarex.core.backend.SupabaseFriendsClient

/**
 * The friends screen's search pipeline. Contacts are searched from the
 * phone and from Google, and every account found is added to the People
 * book.
 *
 * Contacts are matched by their hashes against the directory. Facebook
 * goes through an OAuth code flow.
 *
 * A source is "connected" when its search returns results; "working" while
 * it runs; otherwise not connected, needing permission, unavailable or
 * failed.
 */
class OnePadelFriendsSearch internal constructor(
    private val importer: OnePadelContactsImporting,
    private val directory: OnePadelFriendsDirectory,
    private val book: OnePadelPeopleBook,
    private val isOffline: () -> Boolean,
    private val googleContacts: OnePadelGoogleContactsFetching,
    private val facebook: FacebookCodeExchange,
    private val regionCode: String?,
    private val collator: NameCollator = NameCollator.default,
    /**
     * Initial Facebook visibility; also the default of [facebookAvailability].
     */
    showsFacebook: Boolean = true,
    /**
     * Runtime availability hook — defaults to the gate value.
     */
    private val facebookAvailability: suspend () -> Boolean = { showsFacebook },
) {

    data class State(
        val statuses: Map<OnePadelContactSource, OnePadelFriendSourceStatus> = emptyMap(),
        val friends: List<OnePadelFriend> = emptyList(),
        /** Of the phone contacts searched, how many are not on OnePadel. */
        val phoneContactsWithoutAccount: Int = 0,
        /** The caller's own settings. */
        val settings: OnePadelFriendsSettings? = null,
        val showsFacebook: Boolean = true,
    ) {
        /** The visible panels, in presentation order. */
        val sources: List<OnePadelContactSource>
            get() = OnePadelContactSource.entries.filter { it != OnePadelContactSource.FACEBOOK || showsFacebook }

        fun status(source: OnePadelContactSource): OnePadelFriendSourceStatus =
            statuses[source] ?: OnePadelFriendSourceStatus.NotConnected

        /**
         * True once any source is Connected, even with zero accounts.
         */
        val hasSearched: Boolean get() = statuses.values.any { it is OnePadelFriendSourceStatus.Connected }

        /** True when the loaded settings turn discoverability off. */
        val isHiddenFromFriends: Boolean get() = settings?.discoverable == false
    }

    private val _state = MutableStateFlow(State(showsFacebook = showsFacebook))
    val state: StateFlow<State> = _state.asStateFlow()

    private val results: MutableMap<OnePadelContactSource, List<OnePadelFriendAccount>> = mutableMapOf()
    private var facebookPending: FacebookPending? = null

    private class FacebookPending(val codeVerifier: String, val nonce: String, val state: String)

    suspend fun loadSettings() {
        val settings = try {
            directory.friendsSettings()
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation isn't swallowed as a failed settings load.
            throw cancellation
        } catch (_: Exception) {
            // A failed reload keeps the settings loaded earlier, if any.
            _state.value.settings
        }
        /**
         * Read even when the settings load failed, so Facebook visibility is refreshed either way.
         */
        val showsFacebook = facebookAvailability()
        _state.update { it.copy(settings = settings, showsFacebook = showsFacebook) }
    }

    /**
     * The user denied the system permission prompt.
     */
    fun phonePermissionDenied() {
        setStatus(OnePadelContactSource.PHONE, OnePadelFriendSourceStatus.NeedsPermission)
    }

    // --- Contacts (phone) ---

    /**
     * Search the phone book. Phones reaching no account still report
     * Connected; the count of contacts without an account is kept in the
     * state.
     */
    suspend fun connectPhone() {
        connect(OnePadelContactSource.PHONE) {
            val contacts = importer.importContacts()
            val matches = OnePadelContactMatcher.match(contacts, matchHashes(OnePadelContactMatcher.hashes(contacts)))
            val without = matches.count { !it.hasAccount }
            // Set before store, so the count is already in the state when the merged friends
            // appear.
            _state.update { it.copy(phoneContactsWithoutAccount = without) }
            store(OnePadelContactSource.PHONE, OnePadelFriendsMerger.accounts(matches, keepsContactName = true))
        }
    }

    // --- Google ---

    suspend fun connectGoogle(token: suspend () -> String) {
        connect(OnePadelContactSource.GOOGLE) {
            val contacts = googleContacts.contacts(token(), regionCode)
            val matches = OnePadelContactMatcher.match(contacts, matchHashes(OnePadelContactMatcher.hashes(contacts)))
            store(OnePadelContactSource.GOOGLE, OnePadelFriendsMerger.accounts(matches, keepsContactName = false))
        }
    }

    // --- Facebook (OAuth code flow, server-side friends) ---

    /** The Facebook consent URL — open it, then feed the callback back. */
    fun beginFacebook(): String {
        val pending = FacebookPending(Pkce.codeVerifier(), Pkce.randomNonce(), Pkce.randomNonce(16))
        // A new consent replaces any earlier one, so only the callback of the latest beginFacebook
        // is accepted.
        facebookPending = pending
        return OnePadelFriendsConsent.facebookUrl(
            appId = "YOUR_FACEBOOK_APP_ID",
            codeChallenge = Pkce.codeChallenge(pending.codeVerifier),
            nonce = pending.nonce,
            state = pending.state,
        )
    }

    /** Complete the callback; ignores anything that doesn't answer the last [beginFacebook]. */
    suspend fun completeFacebook(callbackUrl: String): Boolean {
        val pending = facebookPending ?: return false
        // A callback whose state doesn't match leaves the pending consent in place, so the right
        // callback can still complete it later.
        if (FacebookNativeSignIn.state(callbackUrl) != pending.state) return false // not this consent's callback — still pending
        // Cleared before the exchange runs, so a callback is accepted at most once, even when the
        // exchange then fails.
        facebookPending = null
        connect(OnePadelContactSource.FACEBOOK) {
            val callback = OnePadelFriendsConsent.callback(callbackUrl, pending.state)
            val code = when (callback) {
                is OnePadelFriendsConsent.Callback.Code -> callback.code
                OnePadelFriendsConsent.Callback.Denied -> throw OnePadelConsentError.Denied
                else -> throw OnePadelConsentError.Unavailable
            }
            val tokenResponse = try {
                // Only server errors become Unavailable; other exchange errors go through
                // failure().
                facebook.exchange(code, pending.codeVerifier)
            } catch (_: AuthServiceError.Server) {
                throw OnePadelConsentError.Unavailable
            }
            val token = OnePadelFriendsConsent.facebookAccessToken(tokenResponse, pending.nonce)
                ?: throw OnePadelConsentError.Unavailable

            // Only Friends stores results; the other outcomes set the status and leave any earlier
            // Facebook accounts in results untouched.
            when (val outcome = directory.facebookFriends(token)) {
                is OnePadelFacebookFriendsOutcome.Friends -> store(OnePadelContactSource.FACEBOOK, outcome.accounts)
                OnePadelFacebookFriendsOutcome.NeedsPermission -> OnePadelFriendSourceStatus.NeedsPermission
                OnePadelFacebookFriendsOutcome.Unavailable -> OnePadelFriendSourceStatus.Unavailable
                OnePadelFacebookFriendsOutcome.Failed ->
                    OnePadelFriendSourceStatus.Failed(OnePadelUserFacingError.message(
                        AuthServiceError.InvalidResponse,
                        isOffline = isOffline(),
                    ))
            }
        }
        // Read after connect has set the final status; if settings never loaded they stay null.
        if (state.value.status(OnePadelContactSource.FACEBOOK) is OnePadelFriendSourceStatus.Connected) {
            _state.update { it.copy(settings = it.settings?.copy(facebookSaved = true)) }
        }
        return true
    }

    // --- Pipeline ---

    private suspend fun connect(
        source: OnePadelContactSource,
        work: suspend () -> OnePadelFriendSourceStatus,
    ) {
        // A second connect for a source that is still working returns at once without running its
        // work.
        if (_state.value.status(source) is OnePadelFriendSourceStatus.Working) return
        setStatus(source, OnePadelFriendSourceStatus.Working)
        val outcome = try {
            work()
        } catch (cancellation: CancellationException) {
            // Resets the panel so a cancelled search doesn't stay Working, then rethrows so
            // cancellation still reaches the caller.
            setStatus(source, OnePadelFriendSourceStatus.NotConnected)
            throw cancellation
        } catch (error: Exception) {
            failure(error)
        }
        setStatus(source, outcome)
    }

    // Only FeatureNotDeployed is absorbed; any other directory error propagates to connect and is
    // mapped by failure().
    private suspend fun matchHashes(hashes: List<String>): List<OnePadelDirectoryMatch> = try {
        directory.matchContactHashes(hashes)
    } catch (_: SocialSyncError.FeatureNotDeployed) {
        emptyList() // feature not deployed: no hit; search keeps working
    }

    private fun store(source: OnePadelContactSource, accounts: List<OnePadelFriendAccount>): OnePadelFriendSourceStatus {
        results[source] = accounts
        // Merges the latest results of every source, so searching one source again replaces only
        // its own entry.
        _state.update { it.copy(friends = OnePadelFriendsMerger.merge(results, collator)) }
        // Every friend found joins the People book.
        accounts.forEach {
            book.rememberAccount(id = it.personId, name = it.displayName, photoURL = it.photoUrl, authoritative = true)
        }
        // Counts this source's accounts, not the merged list; zero accounts still reports
        // Connected.
        return OnePadelFriendSourceStatus.Connected(accounts.size)
    }

    // Cancelled is checked first and maps to NotConnected. Singleton errors are matched by
    // equality, SecurityException by type; anything else becomes a user-facing message.
    private fun failure(error: Exception): OnePadelFriendSourceStatus = when {
        error == OnePadelConsentError.Cancelled -> OnePadelFriendSourceStatus.NotConnected
        error == OnePadelConsentError.Denied ||
            error is SecurityException ||
            error == OnePadelGoogleContacts.Failure.NeedsPermission -> OnePadelFriendSourceStatus.NeedsPermission
        error == OnePadelConsentError.Unavailable ||
            error == OnePadelGoogleContacts.Failure.Unavailable -> OnePadelFriendSourceStatus.Unavailable
        else -> OnePadelFriendSourceStatus.Failed(OnePadelUserFacingError.message(error, isOffline = isOffline()))
    }

    private fun setStatus(source: OnePadelContactSource, status: OnePadelFriendSourceStatus) {
        _state.update { it.copy(statuses = it.statuses + (source to status)) }
    }
}

// Adapta el cliente de Supabase a la puerta del buscador de amigos.
fun SupabaseFriendsClient.asDirectory(): OnePadelFriendsDirectory =
    object : OnePadelFriendsDirectory {
        // this@asDirectory is required: unqualified, each call would resolve to the object's own
        // override and recurse forever.
        override suspend fun matchContactHashes(hashes: List<String>): List<OnePadelDirectoryMatch> =
            this@asDirectory.matchContactHashes(hashes)
        override suspend fun facebookFriends(accessToken: String): OnePadelFacebookFriendsOutcome =
            this@asDirectory.facebookFriends(accessToken)
        // Declares the exception for Java callers; Kotlin itself has no checked exceptions.
        @Throws(AuthServiceError.InvalidResponse::class)
        override suspend fun friendsSettings(): OnePadelFriendsSettings = this@asDirectory.friendsSettings()
        override suspend fun setDiscoverable(enabled: Boolean) {
            this@asDirectory.setDiscoverable(enabled)
        }
        override suspend fun forgetFacebook() {
            this@asDirectory.forgetFacebook()
        }
    }
