package com.tellarex.core.notices

import com.tellarex.core.backend.KeyValueStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Surfaces at most one [ShownHomeNotice] for the signed-in account.
 *
 * Fetches when the signed-in account loads; a logged-out session cancels any in-flight fetch
 * and hides the notice. Manual dismissal is persisted (`onepadel.homeNotices.dismissed`).
 */
class HomeNoticesSource(
    private val client: HomeNoticesClient,
    private val prefs: KeyValueStore,
    private val scope: CoroutineScope,
    private val appVersion: String,
    private val languageTags: () -> List<String>,
    private val isEnabled: Boolean = true,
    private val platform: String = HomeNoticeDecision.ANDROID,
) {
    private val _notice = MutableStateFlow<ShownHomeNotice?>(null)
    val notice: StateFlow<ShownHomeNotice?> = _notice

    private var notices: List<HomeNotice> = emptyList()
    private var loadedFor: String? = null
    private var loading: Job? = null

    /** The signed-in account changed. */
    @Synchronized
    fun accountChanged(userId: String?) {
        // The same account, including null to null, keeps the current list and notice without
        // refetching.
        if (userId == loadedFor) return
        // Cancel and clear before starting the new fetch, so the previous account's notice is
        // never shown in the meantime.
        loading?.cancel()
        loadedFor = userId
        notices = emptyList()
        _notice.value = null
        if (!isEnabled || userId == null) return
        loading = scope.launch {
            // The fetch runs outside the lock; a null result leaves the list empty and nothing
            // shown.
            val fetched = client.fetch(platform) ?: return@launch
            synchronized(this@HomeNoticesSource) {
                if (loadedFor != userId) return@launch   // account changed mid-fetch
                notices = fetched
                decide()
            }
        }
    }

    /** The user dismissed [id]. No-op for a non-dismissible or stale notice. */
    @Synchronized
    fun dismiss(id: String) {
        val shown = _notice.value ?: return
        // Only the notice currently shown can be dismissed.
        if (!shown.dismissible || shown.id != id) return
        val ids = dismissed()
        // Example: with [a, b, c] stored, dismissing b stores [a, c, b]; past 100 entries the
        // oldest ids drop.
        val next = (ids - id) + id   // most-recent-last; cap at 100
        prefs.putStringList(DISMISSED_KEY, next.takeLast(MAX_REMEMBERED))
        decide()
    }

    private fun dismissed(): List<String> = prefs.getStringList(DISMISSED_KEY)

    private fun decide() {
        // Dismissed ids are re-read from prefs on every pick.
        _notice.value = HomeNoticeDecision.pick(
            notices = notices,
            platform = platform,
            appVersion = appVersion,
            dismissed = dismissed().toSet(),
            languageTags = languageTags(),
        )
    }

    companion object {
        const val DISMISSED_KEY = "onepadel.homeNotices.dismissed"
        private const val MAX_REMEMBERED = 100
    }
}
