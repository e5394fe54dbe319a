/*
 * Exposes LiveTimerCoordinator.setRoundDuration as an (Int) -> Unit function by delegation.
 */
package com.tellarex.app.feature.court

import com.tellarex.core.live.LiveTimerCoordinator

private class RoundScreenRoundDurationSetter(
    val timers: LiveTimerCoordinator,
) : (Int) -> Unit by (timers::setRoundDuration)
