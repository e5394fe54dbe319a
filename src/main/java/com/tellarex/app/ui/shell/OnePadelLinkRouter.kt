/*
 * Runs each opened URL through OnePadelDeepLinks.classify. A sign-in return goes straight to the
 * callback. Every other link is published twice, as the pending waiting value and as an event,
 * until consumed() clears both.
 */
package com.tellarex.app.ui.shell

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OnePadelLinkRouter(
    private val onSignInReturn: (String) -> Unit,
) {
    /**
     * Replay of one lets a collector that subscribes after open() still receive the latest link.
     * The resetReplayCache call in consumed() stops it being redelivered.
     */
    private val _events = MutableSharedFlow<OnePadelIncomingLink>(
        replay = 1,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: Flow<OnePadelIncomingLink> = _events

    private val unread = MutableStateFlow<OnePadelIncomingLink?>(null)
    val waiting: StateFlow<OnePadelIncomingLink?> = unread.asStateFlow()

    fun open(url: String) {
        when (val link = OnePadelDeepLinks.classify(url)) {
            is OnePadelIncomingLink.AuthCallback -> onSignInReturn(link.url)
            else -> {
                unread.value = link
                _events.tryEmit(link)
            }
        }
    }

    fun consumed() {
        unread.value = null
        _events.resetReplayCache()
    }
}
