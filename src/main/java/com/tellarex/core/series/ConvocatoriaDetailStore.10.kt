package com.tellarex.core.series

import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import com.tellarex.core.backend.SocialSyncError
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.engine.PersonID
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class ConvocatoriaDetailStore(
    private val client: SeriesSyncClient,
    private val connectivity: ConnectivityProvider,
    private val clock: Clock,
) {
    private val mutableState = MutableStateFlow(State())
    private val state: StateFlow<State> = mutableState

    /**
     * Returns the flag the backend echoes back, or null when no series is viewed or the save does
     * not succeed.
     */
    suspend fun setInvitesOrganizerOnly(value: Boolean): Boolean? {
        val occurrence = state.value.viewedOccurrence ?: return null
        val seriesId = occurrence.series?.id ?: return null
        var confirmed: Boolean? = null
        val saved =
            save {
                confirmed =
                    when (val result = client.updateSeriesInviteOrganizerOnly(seriesId, value)) {
                        is SeriesOperationResult.Success -> result.value
                        is SeriesOperationResult.Failure -> throw result.error
                    }
            }
        // confirmed stays null when the client reports Failure, because the throw comes before the
        // assignment, so the state is left untouched.
        val echoedValue = confirmed ?: return null
        if (!saved) return null
        // Retry the compare-and-set so that a state change made while the save was running is
        // kept. Only the invite flag is replaced.
        while (true) {
            val current = mutableState.value
            val currentOccurrence = current.viewedOccurrence
            // If the occurrence or its series has become null in the meantime, it stays null and
            // is not rebuilt.
            val updated =
                current.copy(
                    viewedOccurrence =
                        currentOccurrence?.copy(
                            series =
                                currentOccurrence.series?.copy(
                                    inviteOrganizerOnly = echoedValue,
                                ),
                        ),
                )
            if (mutableState.compareAndSet(current, updated)) break
        }
        return echoedValue
    }

    /** Turns the series priority queue on or off. */
    suspend fun setPriority(enabled: Boolean): Boolean? {
        val occurrence = state.value.viewedOccurrence ?: return null
        val seriesId = occurrence.series?.id ?: return null
        var confirmed: Boolean? = null
        val saved =
            save {
                confirmed =
                    when (val result = client.updateSeriesPriority(seriesId, enabled)) {
                        is SeriesOperationResult.Success -> result.value
                        is SeriesOperationResult.Failure -> throw result.error
                    }
            }
        // The backend's echoed value is stored, not the requested one.
        val newValue = confirmed ?: return null
        if (!saved) return null
        while (true) {
            val current = mutableState.value
            val currentOccurrence = current.viewedOccurrence
            val updated =
                current.copy(
                    viewedOccurrence =
                        currentOccurrence?.copy(
                            series =
                                currentOccurrence.series?.copy(
                                    priorityEnabled = newValue,
                                ),
                        ),
                )
            if (mutableState.compareAndSet(current, updated)) break
        }
        // This runs only after the new flag has been written into the local state.
        refreshOrganizerView()
        return newValue
    }

    /** Loads the people on the series priority queue. */
    suspend fun fetchPriorityPeople(): PriorityPeople {
        val occurrence = state.value.viewedOccurrence
        val seriesId = occurrence?.series?.id ?: return PriorityPeople.Failed(ConvocatoriaError.OccurrenceNotFound)
        return try {
            PriorityPeople.Loaded(client.fetchSeriesPriorityPeople(seriesId))
        } catch (error: CancellationException) {
            throw error
        } catch (_: SocialSyncError.FeatureNotDeployed) {
            PriorityPeople.Failed(ConvocatoriaError.Backend(UserFacingMessage(UserFacingError.PRIORITY_NOT_DEPLOYED)))
        } catch (error: Exception) {
            PriorityPeople.Failed(convocatoriaError(error, connectivity))
        }
    }

    /** Adds or removes one person on the series priority queue. */
    suspend fun setPriorityMember(
        personId: PersonID,
        member: Boolean,
    ): Boolean? {
        val seriesId = state.value.viewedOccurrence?.series?.id ?: return null
        var result: Boolean? = null
        val saved =
            save {
                result =
                    when (val saveResult = client.setSeriesPriorityMember(seriesId, personId, member)) {
                        is SeriesOperationResult.Success -> saveResult.value
                        is SeriesOperationResult.Failure -> throw saveResult.error
                    }
            }
        // Null when the save fails or when the block never assigned a result.
        return if (saved) result else null
    }

    /** Persists one structured edit of the series settings. */
    @Suppress("LongParameterList")
    suspend fun updateSeriesSettings(
        seriesId: String,
        title: String?,
        recurrence: OnePadelRecurrence?,
        capacity: Int?,
        timeOfDay: Instant?,
    ): Boolean {
        // Sent as wall-clock fields in the clock's zone. For example, an instant that reads
        // 18:30:45 there sends hour 18 and minute 30, and the seconds are dropped.
        val localTime = timeOfDay?.atZone(clock.zone)
        // Tells the backend whether the series is set to a one-time recurrence.
        val changesOnce = recurrence == OnePadelRecurrence.ONCE
        return save {
            client.updateSeriesSettings(
                seriesId,
                title,
                recurrence?.rule,
                changesOnce,
                capacity,
                localTime?.hour,
                localTime?.minute,
            )
        }
    }

    /** Sets the delayed registration opening of the series. */
    suspend fun updateRegistrationOpening(
        seriesId: String,
        opening: ConvocatoriaRegistrationOpening?,
    ): Boolean =
        save {
            try {
                client.updateSeriesRegistrationOpening(seriesId, opening)
            } catch (_: SocialSyncError.FeatureNotDeployed) {
                // Rewrapped so the failure carries OpeningNotDeployed and not a general backend
                // error.
                throw ConvocatoriaException(ConvocatoriaError.OpeningNotDeployed)
            }
        }
}
