/*
 * Keeps a friends-privacy screen's state in a StateFlow that it fills from the directory. Call
 * load first, because both actions return early while settings is null. setDiscoverable shows the
 * new value before the backend replies and restores the old one if the call fails. forgetFacebook
 * changes settings only after the backend succeeds. A second action started while isSaving is true
 * is ignored.
 */
package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelFriendsSettings
import com.tellarex.core.backend.SocialSyncError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class OnePadelFriendsPrivacy(
    private val directory: OnePadelFriendsDirectory,
    showsFacebook: Boolean = true,
    private val facebookAvailability: suspend () -> Boolean = { showsFacebook },
) {
    private val _state = MutableStateFlow(State(showsFacebook = showsFacebook))
    val state: StateFlow<State> = _state.asStateFlow()

    data class State(
        val settings: OnePadelFriendsSettings? = null,
        val isSaving: Boolean = false,
        val didFail: Boolean = false,
        val showsFacebook: Boolean = true,
    )

    suspend fun load() {
        loadSettings()
        // Runs even when loadSettings failed, so Facebook visibility is still refreshed.
        val showsFacebook = facebookAvailability()
        _state.update { it.copy(showsFacebook = showsFacebook) }
    }

    private suspend fun loadSettings() {
        try {
            val settings = directory.friendsSettings()
            _state.update { it.copy(settings = settings, didFail = false) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: SocialSyncError.FeatureNotDeployed) {
            // Feature not available on the backend: no settings to show.
            _state.update { it.copy(settings = null) }
        } catch (error: Exception) {
            // Earlier settings are kept; only the failure flag is set.
            _state.update { it.copy(didFail = true) }
        }
    }

    suspend fun setDiscoverable(enabled: Boolean) {
        val current = _state.value.settings ?: return

        if (current.discoverable == enabled || _state.value.isSaving) return

        // If discoverable is false and enabled is true, the state shows true at once; a failure at
        // 60 puts back current.
        _state.update { it.copy(settings = current.copy(discoverable = enabled), isSaving = true) }
        try {
            directory.setDiscoverable(enabled)
            _state.update { it.copy(didFail = false) }
        } catch (error: CancellationException) {
            // Cancellation undoes the change but does not set didFail.
            _state.update { it.copy(settings = current) }
            throw error
        } catch (error: Exception) {
            _state.update { it.copy(settings = current, didFail = true) }
        } finally {
            // Runs after success, failure and cancellation, so isSaving never stays true.
            _state.update { it.copy(isSaving = false) }
        }
    }

    suspend fun forgetFacebook() {
        val current = _state.value.settings ?: return

        if (!current.facebookSaved || _state.value.isSaving) return

        _state.update { it.copy(isSaving = true) }
        try {
            directory.forgetFacebook()
            _state.update { it.copy(settings = current.copy(facebookSaved = false), didFail = false) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _state.update { it.copy(didFail = true) }
        } finally {
            _state.update { it.copy(isSaving = false) }
        }
    }
}
