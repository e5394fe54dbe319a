package com.tellarex.app.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.core.auth.AuthFlow
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.friends.OnePadelFriendsPrivacy
import com.tellarex.core.friends.OnePadelPrivacySwitch
import com.tellarex.core.friends.asDirectory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the Privacy screen: the Facebook-friends sharing toggle ([OnePadelFriendsPrivacy]), the
 * live-game visibility and "Hide my profile from strangers" switches ([OnePadelPrivacySwitch]),
 * and account deletion via the shared `AuthFlow.deleteAccount()`.
 */
class PrivacyViewModel(
    private val container: AppContainer,
) : ViewModel() {

    private val friendsPrivacy = OnePadelFriendsPrivacy(
        directory = container.backend.friends.asDirectory(),
        showsFacebook = container.appFlags.facebookFriendsConfirmed,
        facebookAvailability = { container.appFlags.awaitFacebookFriendsConfirmed() },
    )

    /** Facebook-friends sharing state. */
    val friends: StateFlow<OnePadelFriendsPrivacy.State> = friendsPrivacy.state

    /** State of the shared auth flow, including delete progress. */
    val authState: StateFlow<AuthFlow.State> = container.authFlow.state

    /** A failed delete attempt's error, if any. Cleared at delete-attempt start so a retry re-shows
     *  cleanly. */
    private val mutableDeleteError = MutableStateFlow<UserFacingMessage?>(null)
    val deleteError: StateFlow<UserFacingMessage?> = mutableDeleteError.asStateFlow()

    fun setDiscoverable(enabled: Boolean) {
        viewModelScope.launch { friendsPrivacy.setDiscoverable(enabled) }
    }

    fun forgetFacebook() {
        viewModelScope.launch { friendsPrivacy.forgetFacebook() }
    }

    /**
     * Shown as visible until refresh() loads the backend value.
     */
    private val gameVisibility = OnePadelPrivacySwitch(initial = true,
        read = { container.backend.personGame.gameVisibleSetting() },
        write = { visible -> container.backend.personGame.setGameVisible(visible) },
    )

    val gameVisible: StateFlow<OnePadelPrivacySwitch.State> = gameVisibility.state

    private val hideFromStrangers = OnePadelPrivacySwitch(initial = false,
        read = { container.backend.hideFromStrangers.hideFromStrangersSetting() },
        write = { hidden -> container.backend.hideFromStrangers.setHideFromStrangers(hidden) },
    )

    /** "Hide my profile from strangers": defaults to not hidden; the value loads from the backend. */
    val hiddenFromStrangers: StateFlow<OnePadelPrivacySwitch.State> = hideFromStrangers.state

    fun setGameVisible(enabled: Boolean) {
        viewModelScope.launch { gameVisibility.set(enabled) }
    }

    fun setHiddenFromStrangers(enabled: Boolean) {
        viewModelScope.launch { hideFromStrangers.set(enabled) }
    }

    /**
     * One dismiss action clears both switches' failures, whichever one failed.
     */
    fun dismissSwitchFailure() {
        gameVisibility.dismissFailure()
        hideFromStrangers.dismissFailure()
    }

    /**
     * Permanently delete the account via the shared `AuthFlow.deleteAccount()`, launched in the app
     * scope. The error is read from the shared flow state (`state.error`) and published on
     * [deleteError]; [onDeleted] is called only when there is no error.
     */
    fun deleteAccount(onDeleted: () -> Unit) {
        mutableDeleteError.value = null
        // Runs in the app scope, not viewModelScope, so the delete is not cancelled when this
        // ViewModel is cleared on leaving the screen.
        container.appScope.launch {
            container.authFlow.deleteAccount()
            // The outcome is read from the shared flow state only after deleteAccount() returns,
            // so no error there counts as success.
            val error = container.authFlow.state.value.error
            mutableDeleteError.value = error
            if (error == null) onDeleted()
        }
    }

    /**
     * This init block must stay below the switch properties; initializers run in declaration
     * order, so moving it up would touch them before they exist.
     */
    init {
        // Each load runs in its own coroutine, so a slow or failing read does not hold back the
        // others.
        viewModelScope.launch { friendsPrivacy.load() }
        viewModelScope.launch { gameVisibility.refresh() }
        viewModelScope.launch { hideFromStrangers.refresh() }
    }
}
