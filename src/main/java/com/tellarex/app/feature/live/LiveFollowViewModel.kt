package com.tellarex.app.feature.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.live.LiveFollowingReader
import com.tellarex.core.live.LiveReaderState
import com.tellarex.core.live.LiveServerClockService
import com.tellarex.watchlink.LiveWatchFollow
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Follows one live occurrence through the reader and controls the follow of it on a paired watch.
 */
class LiveFollowViewModel(
    private val occurrenceId: String,
    private val shareToken: String?,
    private val container: AppContainer,
) : ViewModel() {

    private val reader = LiveFollowingReader(
        client = container.backend.live,
        scope = viewModelScope,
        connectivity = container.connectivity,
        authStore = container.authStore,
    )

    /**
     * Locale.ROOT keeps the key the same whatever the device language, so the stored flag is found
     * again on the next open.
     */
    private val followingKey =
        "live.watchFollow.${canonicalUuid(occurrenceId) ?: occurrenceId.uppercase(Locale.ROOT)}"

    private val _watch = MutableStateFlow(
        WatchFollowState(
            following = container.prefs.getInt(followingKey) == 1,
        )
    )
    val watch: StateFlow<WatchFollowState> = _watch.asStateFlow()

    /**
     * Stays null when the share token is absent or does not parse; the availability loop then
     * tries to fetch one.
     */
    private var resolvedToken: String? = canonicalUuid(shareToken)

    val state: StateFlow<LiveReaderState> get() = reader.state

    val serverClock: LiveServerClockService get() = container.liveClock

    init {
        // Registered with this instance as owner; onCleared stops it with the same owner.
        container.liveClock.start(this)
        viewModelScope.launch { reader.start(occurrenceId, shareToken) }
        viewModelScope.launch { watchAvailability() }
    }

    /**
     * Checks on open and every [WATCH_CHECK_MILLIS] after whether a watch can be reached,
     * resolving the share token first while it is still missing.
     */
    private suspend fun watchAvailability() {
        // Without a watch sender the loop never runs, so available stays false.
        val sender = container.wearLiveFollow ?: return
        while (true) {
            // Fetched only while missing; once a token is resolved it is never fetched again.
            if (resolvedToken == null) resolvedToken = fetchShareToken()
            // A follow cannot be sent without a token, so a reachable watch alone does not count
            // as available.
            val available = resolvedToken != null && sender.hasReachableWatch()
            _watch.update { it.copy(available = available) }
            delay(WATCH_CHECK_MILLIS)
        }
    }

    /**
     * Asks the live timer service for the share token first and falls back to the occurrence lookup.
     */
    private suspend fun fetchShareToken(): String? =
        quietly { canonicalUuid(container.liveTimerClient.liveWatchToken(occurrenceId)) }
            ?: quietly {
                canonicalUuid(container.seriesClient.fetchOccurrence(occurrenceId, resolvedToken)?.shareToken)
            }

    // Runs the block, turning any failure other than cancellation into null.
    private suspend fun <T> quietly(block: suspend () -> T): T? =
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Rethrown so a cancelled scope ends the caller instead of the failure turning into
            // null.
            throw cancelled
        } catch (_: Exception) {
            null
        }

    /**
     * Sends or stops. The choice is read from the state captured before the coroutine starts.
     */
    fun toggleWatchFollow(title: String) {
        val sender = container.wearLiveFollow ?: return
        val current = _watch.value
        // Ignores taps while a send is in flight, so two coroutines never race on the same toggle.
        if (current.sending) return
        _watch.update { it.copy(sending = true, failed = false) }
        viewModelScope.launch {
            val ok = if (current.following) {
                sender.stop()
            } else {
                val token = resolvedToken ?: fetchShareToken().also { resolvedToken = it }
                if (token == null) false else sender.follow(followMessage(token, title))
            }
            // On failure the previous choice is kept, so a failed stop still counts as following.
            val following = if (ok) !current.following else current.following
            // Remembered even while no watch is available.
            container.prefs.putInt(followingKey, if (following) 1 else 0)
            _watch.update { it.copy(following = following, sending = false, failed = !ok) }
        }
    }

    private suspend fun followMessage(token: String, title: String): LiveWatchFollow {
        // The backend's own answer for who is asking; the profile is only the fallback when
        // that call fails.
        val person = try {
            container.liveTimerClient.myPersonId()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // The profile id is used as is when it does not parse as a UUID.
            container.profiles.profile.value?.personID?.rawValue?.let { canonicalUuid(it) ?: it }
        }
        val config = container.backend.config
        return LiveWatchFollow(
            personId = person,
            supabaseUrl = config.supabaseUrl,
            anonKey = config.supabaseAnonKey,
            // The canonical form when the id parses as one.
            occurrenceId = canonicalUuid(occurrenceId) ?: occurrenceId,
            shareToken = token,
            title = title,
            viewerName = container.profiles.profile.value?.name?.takeIf { it.isNotBlank() },
        )
    }

    override fun onCleared() {
        reader.stop()
        container.liveClock.stop(this)
    }

    data class WatchFollowState(
        val available: Boolean = false,
        val following: Boolean = false,
        val sending: Boolean = false,
        val failed: Boolean = false,
    )

    private companion object {
        const val WATCH_CHECK_MILLIS = 15_000L
    }
}
