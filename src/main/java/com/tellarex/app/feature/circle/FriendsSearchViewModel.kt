package com.tellarex.app.feature.circle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.app.platform.account.GoogleContactsAuthorizer
import com.tellarex.core.friends.OnePadelFriend
import com.tellarex.core.friends.OnePadelFriendChange
import com.tellarex.core.friends.OnePadelFriendsList
import com.tellarex.core.friends.OnePadelFriendsSearch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The find-a-friend sheet's state. It wraps an [OnePadelFriendsSearch] and hands the Facebook
 * friend-picker returns that reach the container on to that search.
 */
class FriendsSearchViewModel(
    val search: OnePadelFriendsSearch,
    val googleAuthorizer: GoogleContactsAuthorizer,
    private val container: AppContainer,
) : ViewModel() {
    val state: StateFlow<OnePadelFriendsSearch.State> = search.state

    /** The current friends list, so the sheet can tell who is already a friend. */
    val friends: StateFlow<OnePadelFriendsList> = container.friends.list

    /** True after an add was refused as rate limited, until it is dismissed. */
    private val mutableRateLimited = MutableStateFlow(false)
    val rateLimited: StateFlow<Boolean> = mutableRateLimited.asStateFlow()

    init {
        // Runs until the view model is cleared; returns that reach the container after that are
        // not passed to the search.
        viewModelScope.launch {
            container.facebookFriendsReturns.collect { search.completeFacebook(it) }
        }
    }

    fun loadSettings() {
        viewModelScope.launch { search.loadSettings() }
    }

    fun connectPhone() {
        viewModelScope.launch { search.connectPhone() }
    }

    /** Tells the search that the phone permission was refused. */
    fun permissionDenied() {
        // Not launched: this call does not suspend, so the search sees the refusal at once.
        search.phonePermissionDenied()
    }

    fun connectGoogle() {
        // Passes the authorizer's token function itself, so the search decides when a token is
        // fetched.
        viewModelScope.launch { search.connectGoogle(googleAuthorizer::token) }
    }

    /** Starts the Facebook friend-picking round trip. */
    fun beginFacebook(): String = search.beginFacebook()

    /** Adds a person the search found. */
    fun add(friend: OnePadelFriend) {
        viewModelScope.launch {
            if (container.friends.add(friend.personId, friend.displayName, friend.photoUrl, true) ==
                OnePadelFriendChange.RATE_LIMITED
            ) {
                // Only a rate-limited result sets the flag; other outcomes leave it as it was, so
                // it stays true until dismissed.
                mutableRateLimited.value = true
            }
        }
    }

    fun dismissRateLimited() {
        mutableRateLimited.value = false
    }

    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: this factory always builds a FriendsSearchViewModel, whatever
         * class is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FriendsSearchViewModel(
                container.friendsSearch(),
                GoogleContactsAuthorizer(container.application),
                container,
            ) as T
    }
}
