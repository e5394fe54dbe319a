package com.tellarex.app.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tellarex.app.AppContainer
import com.tellarex.core.backend.OnePadelBlockedPerson
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.engine.PersonID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the blocked-people screen: loads the account's blocks on open ([OnePadelHiddenPeople]
 * keeps the list) and unblocks one person at a time.
 */
class BlockedPeopleViewModel(
    private val container: AppContainer,
) : ViewModel() {
    data class State(
        val isLoading: Boolean = false,
        val error: UserFacingMessage? = null,
    )

    private val mutableState = MutableStateFlow(State(isLoading = true))
    val state: StateFlow<State> = mutableState.asStateFlow()

    val blocked: StateFlow<List<OnePadelBlockedPerson>> = container.hiddenPeople.blockedByMe

    init {
        viewModelScope.launch {
            mutableState.value = State(error = failure { container.hiddenPeople.loadBlocks() })
        }
    }

    fun unblock(personId: PersonID) {
        viewModelScope.launch {
            failure { container.hiddenPeople.unblock(personId) }?.let { mutableState.value = State(error = it) }
        }
    }

    // Null when the work succeeds; the offline flag lets the message tell a lost connection apart.
    private suspend fun failure(work: suspend () -> Unit): UserFacingMessage? =
        try {
            work()
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            OnePadelUserFacingError.message(error, !container.connectivity.isConnected.value)
        }
}
