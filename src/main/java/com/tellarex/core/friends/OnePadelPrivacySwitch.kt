package com.tellarex.core.friends

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Backing state for a privacy switch whose value is read and written
 * through the given suspend functions.
 *
 * [state] optimistically flips `isOn` while the write is in flight, and is
 * bounced back to the pre-write value, surfacing [State.didFail], if the
 * write throws.
 */
class OnePadelPrivacySwitch(
    initial: Boolean,
    private val read: suspend () -> Boolean,
    private val write: suspend (Boolean) -> Unit,
) {
    data class State(
        val isOn: Boolean,
        val isSaving: Boolean = false,
        val didFail: Boolean = false,
    )

    private val mutableState = MutableStateFlow(State(isOn = initial))
    val state: StateFlow<State> = mutableState.asStateFlow()

    suspend fun refresh() {
        try {
            val value = read()
            mutableState.update { it.copy(isOn = value) }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled caller stops, rather than the cancellation being swallowed
            // by the generic catch below.
            throw e
        } catch (_: Exception) {
            // A failed fetch keeps the current displayed value.
        }
    }

    suspend fun set(enabled: Boolean) {
        val current = state.value
        val previousValue = current.isOn
        // Does nothing when the value already matches or a write is in flight, so a call made
        // during a save is dropped, not queued.
        if (previousValue == enabled || current.isSaving) return
        mutableState.update { it.copy(isSaving = true, isOn = enabled) }
        try {
            write(enabled)
        } catch (cancellation: CancellationException) {
            // Cancellation is not a write failure: restore the displayed
            // value and rethrow without setting didFail.
            mutableState.update { it.copy(isOn = previousValue) }
            throw cancellation
        } catch (_: Exception) {
            // A throw means the write didn't take effect: restore the
            // last-confirmed value and flag the failure.
            mutableState.update { it.copy(isOn = previousValue, didFail = true) }
        } finally {
            // Runs on success, failure and cancellation alike, so isSaving never stays true after
            // set returns or throws.
            mutableState.update { it.copy(isSaving = false) }
        }
    }

    /**
     * Only clears the flag, leaving isOn at its restored value.
     */
    fun dismissFailure() {
        mutableState.update { it.copy(didFail = false) }
    }
}
