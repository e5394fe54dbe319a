package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Sensors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellarex.app.AppContainer
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.text
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.core.live.LiveFollowingPublisher
import com.tellarex.core.live.LivePublishState
import com.tellarex.core.live.LiveTimerCoordinator

/**
 * The occurrence's live timer while the court is shown, or null without an occurrence or when live
 * timers are off.
 */
@Composable
internal fun rememberLiveTimer(container: AppContainer, occurrenceID: String?): LiveTimerCoordinator? {
    val timer = remember(container, occurrenceID) { occurrenceID?.let(container::liveTimer) }
    DisposableEffect(timer) {
        timer?.start()
        onDispose { timer?.stop() }
    }
    return timer
}

/**
 * Publishes the court to the occurrence's live followers while the court is shown; null without an
 * occurrence. The server timer and clock come from [timer] and the container's clock service.
 */
@Composable
internal fun rememberLivePublisher(
    container: AppContainer,
    occurrenceID: String?,
    timer: LiveTimerCoordinator?,
): LiveFollowingPublisher? {
    val publisher = remember(container, occurrenceID, timer) {
        occurrenceID?.let {
            LiveFollowingPublisher(
                source = container.liveSource,
                occurrenceId = it,
                client = container.backend.live,
                prefs = container.prefs,
                scope = container.appScope,
                connectivity = container.connectivity,
                authStore = container.authStore,
                serverTimer = { timer?.currentTimer },
                serverNow = { container.liveClock.serverNow() },
            )
        }
    }
    DisposableEffect(publisher) {
        publisher?.start()
        onDispose { publisher?.stop() }
    }
    return publisher
}

/** The live publication's state under the court bar; nothing while idle or not linked. */
@Composable
internal fun LivePublishBadge(publisher: LiveFollowingPublisher) {
    val publisherState by publisher.state.collectAsStateWithLifecycle()
    val (text, kind) = when (val state = publisherState.state) {
        LivePublishState.Idle, LivePublishState.NotLinked -> return
        LivePublishState.Publishing -> stringResource(R.string.court_publish_publishing) to OnePadelStatusKind.Pending
        is LivePublishState.Published -> stringResource(R.string.common_live) to OnePadelStatusKind.Confirmed
        is LivePublishState.Error -> state.message.text() to OnePadelStatusKind.Error
        LivePublishState.Offline -> stringResource(R.string.court_publish_offline) to OnePadelStatusKind.Warning
    }
    OnePadelStatusLabel(
        text = text,
        icon = Icons.Rounded.Sensors,
        modifier = Modifier.padding(horizontal = OnePadelLayout.pageMargin, vertical = 6.dp).testTag("court.live"),
        kind = kind,
    )
}
