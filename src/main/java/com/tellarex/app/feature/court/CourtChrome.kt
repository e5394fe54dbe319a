package com.tellarex.app.feature.court

import com.tellarex.core.live.LiveFollowingPublisher
import com.tellarex.core.live.LiveTimerCoordinator

/**
 * The chrome actions of the court screen. Nullable members are optional.
 *
 * @property livePublisher when set, the court host publishes the match to live followers.
 * @property liveTimer when set, the court host coordinates the match timer.
 */
class CourtChrome(
    val onClose: () -> Unit,
    val onEditSetup: (() -> Unit)?,
    val isRinging: Boolean,
    val livePublisher: LiveFollowingPublisher? = null,
    val liveTimer: LiveTimerCoordinator? = null,
)
