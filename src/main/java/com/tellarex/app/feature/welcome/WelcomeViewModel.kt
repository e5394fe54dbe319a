package com.tellarex.app.feature.welcome

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.tellarex.app.AppContainer
import com.tellarex.app.ui.shell.OnePadelIncomingLink
import com.tellarex.core.welcome.OnePadelWelcomeLink

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the welcome screen's pitch for a pending invite. It fetches the invitation preview
 * for the waiting link, so the welcome can describe the invite.
 */
class WelcomeViewModel(private val container: AppContainer) : ViewModel() {

    private val mutableLink = MutableStateFlow<OnePadelWelcomeLink>(OnePadelWelcomeLink.None)
    val link: StateFlow<OnePadelWelcomeLink> = mutableLink.asStateFlow()

    private var loading: Job? = null

    /** Fetch the preview for [waiting], or reset to [OnePadelWelcomeLink.None] when there is no shareable invite. */
    fun load(waiting: OnePadelIncomingLink?) {
        // Cancel any earlier fetch so a slower result for an older link can't overwrite the state
        // set for this one.
        loading?.cancel()
        val invited = (waiting as? OnePadelIncomingLink.Invite)
            ?.invite
            ?.takeIf { it.shareToken != null }
        if (invited == null) {
            mutableLink.value = OnePadelWelcomeLink.None
            return
        }
        // The job is kept so the next load can cancel it.
        loading = viewModelScope.launch {
            val outcome = container.backend.invitationPreview.fetch(invited)
            mutableLink.value = OnePadelWelcomeLink.from(outcome)
        }
    }
}
