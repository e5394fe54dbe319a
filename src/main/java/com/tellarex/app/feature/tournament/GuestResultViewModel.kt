package com.tellarex.app.feature.tournament

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.tellarex.core.auth.AuthStore
import com.tellarex.core.sync.OnePadelGuestResultModel
import com.tellarex.engine.PersonID

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes the guest result model to the UI; all work runs in viewModelScope and is cancelled when
 * the ViewModel is cleared.
 */
class GuestResultViewModel(
    private val model: OnePadelGuestResultModel,
    authStore: AuthStore,
) : ViewModel() {
    val state: StateFlow<OnePadelGuestResultModel.State> get() = model.state
    val token: String get() = model.token
    val viewerPersonId: PersonID? get() = model.viewerPersonID
    /**
     * Whether the viewer is signed in, seeded from the model and kept in sync with the auth store.
     */
    val isSignedIn: StateFlow<Boolean> = authStore.state
        .map { it.isAuthenticated }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, model.isSignedIn)

    /**
     * drop(1) discards the value replayed on collection, so a refresh runs only when sign-in
     * actually flips after creation.
     */
    init {
        // Refresh the claim from history whenever the sign-in state changes.
        isSignedIn
            .drop(1) // skip seed
            .onEach { model.refreshClaimFromHistory() }
            .launchIn(viewModelScope)
        // Runs once per ViewModel instance; call load() again to retry.
        load()
    }

    fun load() {
        viewModelScope.launch { model.load() }
    }

    /**
     * A claim still in flight is cancelled if the ViewModel is cleared.
     */
    fun claim(name: String) {
        viewModelScope.launch { model.claim(name) }
    }
}
