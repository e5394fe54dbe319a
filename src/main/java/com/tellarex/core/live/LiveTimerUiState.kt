package com.tellarex.core.live

import com.tellarex.watchlink.LiveTimer

/**
 * The watch's render state for the live timer.
 * - [isBusy] is true in SERVER mode while an action is being sent or is pending
 * - [countdown] is the pending action, unless it is a sync-only pending
 * - [notice] is the current notice (locked / offline), if any
 */
data class LiveTimerUiState(
    val mode: Mode = Mode.SERVER,
    val action: LiveTimerAction? = null,
    val pending: Pending? = null,
    val notice: Notice? = null,
    val timer: LiveTimer? = null,
) {
    /**
     * In LOCAL mode this is always false, even while a send or pending is set.
     */
    val isBusy: Boolean get() = mode == Mode.SERVER && (action != null || pending != null)
    /**
     * A sync pending still counts toward isBusy but shows no countdown.
     */
    val countdown: Pending? get() = pending?.takeUnless { it.sync }

    enum class Mode { SERVER, LOCAL }
    enum class Notice { LOCKED, OFFLINE }

    /** A pending [action] that takes effect at the wall-clock time [effectiveAtWallMillis]. */
    data class Pending(
        val action: LiveTimerAction,
        val effectiveAtWallMillis: Long,
        val sync: Boolean = false,
    )
}
