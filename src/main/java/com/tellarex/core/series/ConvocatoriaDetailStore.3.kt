package com.tellarex.core.series

import com.tellarex.core.backend.OccurrenceRegistrationRule
import com.tellarex.core.backend.OnePadelRuleException
import com.tellarex.core.backend.RemoteOccurrenceRosterEntry
import com.tellarex.core.backend.SocialSyncError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore(
    internal val client: SeriesSyncClient,
    private val onChanged: () -> Unit,
) {
    private val mutableState = MutableStateFlow(State())

    suspend fun loadSeriesUpcoming() {
        // Without a series id the state is left untouched.
        val sid = seriesId ?: return
        // A failed fetch clears the upcoming occurrences instead of erroring the screen.
        val page = try {
            client.fetchSeriesOccurrences(sid, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        mutableState.update { it.copy(seriesOccurrences = page?.occurrences) }
    }

    /** My series follows. When the feature isn't deployed yet the state is left as it is. */
    private suspend fun loadFollows() {
        run {
            try {
                // Errors other than FeatureNotDeployed reach the caller.
                val follows = client.fetchMySeriesFollows()
                mutableState.update { it.copy(follows = follows) }
            } catch (e: SocialSyncError.FeatureNotDeployed) {
            }
        }
    }

    suspend fun register() {
        // Signed-out users get an error without any call to the client.
        if (!isSignedIn()) {
            setError(ConvocatoriaError.NotSignedIn)
            return
        }

        var registered = false
        run {
            val myReg = try {
                client.registerForOccurrence(occurrenceId, route.shareToken)
            } catch (exception: Exception) {
                // Only the not-open rule is handled here. Any other registration error propagates
                // unchanged, and the state is not touched.
                if (!OccurrenceRegistrationRule.isNotOpen(exception)) throw exception
                // Registration isn't open: refresh the occurrence so the screen shows why.
                val detail = try {
                    client.fetchOccurrence(occurrenceId, route.shareToken)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // A failed refresh keeps the previously shown occurrence.
                if (detail != null) {
                    mutableState.update { it.copy(occurrence = detail) }
                }
                // The caller always gets the not-open rule error, even when the refresh below
                // failed or returned nothing.
                throw OnePadelRuleException(OccurrenceRegistrationRule.NOT_OPEN)
            }
            mutableState.update { it.copy(myRegistration = myReg) }

            // Refresh the faces after the registration changed.
            val faces = loadFaces(route.shareToken)
            mutableState.update { it.copy(faces = faces) }
            // onChanged fires only if registering and reloading the faces both succeeded. Any
            // exception skips it.
            registered = true
        }
        if (registered) {
            onChanged()
        }
    }

    suspend fun cancelMyRegistration() {
        var cancelled = false
        run {
            val reg = client.cancelRegistration(occurrenceId)
            mutableState.update { it.copy(myRegistration = reg) }
            // Refresh the faces after the registration changed.
            val faces = loadFaces(shareToken = null)
            mutableState.update { it.copy(faces = faces) }
            // If the cancel or the faces reload throws, onChanged is not called.
            cancelled = true
        }
        if (cancelled) {
            onChanged()
        }
    }

    companion object {
        /** Remembers the name of every non-manual roster entry that has an account. */
        fun rememberAccounts(roster: List<RemoteOccurrenceRosterEntry>, people: ConvocatoriaPeople) {
            for (entry in roster) {
                if (entry.isManual) continue
                // Entries without a person are skipped.
                val person = entry.person ?: continue
                people.rememberAccount(person, entry.baseName)
            }
        }
    }
}
