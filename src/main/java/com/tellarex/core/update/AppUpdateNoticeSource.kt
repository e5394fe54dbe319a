package com.tellarex.core.update

import com.tellarex.core.backend.KeyValueStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the sideloaded-build update notice. Call [refresh] once on open: for a sideloaded install it fetches
 * the feed, decides, and publishes any notice to [notice]; for a Play-installed build (or while [isEnabled] is
 * off) it does nothing at all — no fetch, no state — and [notice] stays [AppUpdateNotice.None]. [dismiss]
 * records the dismissal and hides the notice.
 */
class AppUpdateNoticeSource(
    private val client: RemoteVersionClient,
    private val prefs: KeyValueStore,
    private val scope: CoroutineScope,
    private val installedVersionCode: Long,
    private val installedFromPlay: Boolean,
    // Gate: when off the source stays inert (None) and never fetches.
    private val isEnabled: Boolean = true,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val _notice = MutableStateFlow<AppUpdateNotice>(AppUpdateNotice.None)
    val notice: StateFlow<AppUpdateNotice> = _notice

    private var fetched = false
    // Stays null until a fetch succeeds; dismiss reads it to know which release to record.
    private var remote: RemoteAppVersion? = null

    // Synchronized so the fetched check-and-set is atomic and concurrent calls launch only one
    // fetch.
    @Synchronized
    fun refresh() {
        if (!isEnabled || installedFromPlay || fetched) return
        // Set before the launch, so a failed fetch is never retried by this instance.
        fetched = true
        scope.launch {
            val latest = client.fetch() ?: return@launch // fail silent: no notice, no persisted state
            remote = latest
            val dismissed = DismissedUpdateNotice.decode(prefs.getString(DISMISSED_KEY))
            _notice.value =
                AppUpdateDecision.decide(installedVersionCode, installedFromPlay, latest, dismissed, now())
        }
    }

    /** Records the fetched release at its version_code (arms the cooldown), then hides the banner. */
    fun dismiss() {
        // Before a successful fetch nothing is stored, but the banner is still hidden.
        remote?.let { prefs.putString(DISMISSED_KEY, DismissedUpdateNotice(it.playStore, it.versionCode, now()).encoded()) }
        _notice.value = AppUpdateNotice.None
    }

    /** Hides the banner without persisting a decision. */
    fun close() {
        _notice.value = AppUpdateNotice.None
    }

    companion object {
        const val DISMISSED_KEY = "onepadel.appUpdate.dismissed"
    }
}
