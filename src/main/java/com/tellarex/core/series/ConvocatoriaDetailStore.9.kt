package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.SeriesSettingsReport
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ConvocatoriaDetailStore internal constructor(
    private val client: SeriesSyncClient
) {
    val state: StateFlow<State>

    private val mutableState: MutableStateFlow<State>

    /**
     * Saves the changed series settings, registration opening, venue and follow policy in turn.
     * Returns false as soon as one of the steps fails.
     */
    private suspend fun saveSeriesSteps(
        seriesId: String,
        draft: ConvocatoriaSeriesDraft,
        site: ConvocatoriaSite
    ): Boolean {
        val zone = draft.reference.zone
        val aliasChanged = draft.alias.trim() != draft.initialAlias
        val recurrenceChanged = draft.recurrence != draft.initialRecurrence
        val weekdayChanged = draft.changedWeekday != null
        val namingChanged = aliasChanged || recurrenceChanged || weekdayChanged
        // This is computed even when naming is unchanged, so the reference must carry a zone or
        // the call throws. The title is sent only if naming changed and the stored name differs
        // from the current title.
        val title = ConvocatoriaNames.stored(
            alias = draft.alias.trim(),
            sampleStartsAt = draft.sampleStartsAt,
            recurrence = draft.recurrence,
            dialect = dialect,
            zone = zone!!
        ).takeUnless { !namingChanged || it == draft.seriesTitle }
        val recurrenceRule = draft.recurrence.rule.takeUnless {
            draft.recurrence == draft.initialRecurrence
        }
        val sessionTime = draft.time.takeUnless { it == draft.initialTime }
        val capacity = draft.capacity.takeUnless { it == draft.initialCapacity }
        val weekdayToApply = draft.changedWeekday
        // Each null value means unchanged, so the settings call is skipped when nothing changed.
        if (
            title != null ||
            recurrenceRule != null ||
            sessionTime != null ||
            capacity != null ||
            weekdayToApply != null
        ) {
            var report: SeriesSettingsReport? = null
            if (!save {
                    report = client.saveSeriesSettings(
                        seriesId,
                        title,
                        recurrenceRule,
                        capacity,
                        sessionTime,
                        weekdayToApply
                    )
                }
            ) return false
            // The notice is set only when the backend reports at least one capacity or weekday
            // conflict.
            if ((report?.capacityConflicts.orEmpty().size) > 0 ||
                (report?.weekdayConflicts.orEmpty().size) > 0
            ) {
                mutableState.update {
                    it.copy(
                        seriesNotice = ConvocatoriaSeriesNotice(
                            report?.capacityConflicts.orEmpty().size,
                            report?.weekdayConflicts.orEmpty().size
                        )
                    )
                }
            }
        }

        // A one-off series keeps no registration opening, so null is saved there, which clears any
        // opening it had before.
        val openingToSave = draft.opening.takeUnless {
            draft.recurrence == OnePadelRecurrence.ONCE
        }
        if (openingToSave != draft.initialOpening && !updateRegistrationOpening(seriesId, openingToSave)) {
            return false
        }
        if (site != draft.initialSite && !save {
                saveVenue(
                    scope = ConvocatoriaSiteScope.SERIES,
                    seriesId = seriesId,
                    site = site
                )
            }
        ) return false
        val policy = draft.changedFollowPolicy ?: return true
        if (!save {
                // A false reply is turned into a not-allowed error so that save reports the step
                // as failed.
                if (!client.setSeriesFollowPolicy(seriesId, policy)) {
                    throw ConvocatoriaException(
                        ConvocatoriaError.Backend(
                            UserFacingMessage(UserFacingError.FOLLOW_POLICY_NOT_ALLOWED)
                        )
                    )
                }
            }
        ) return false
        // Local state takes the new policy only after the backend accepted it.
        mutableState.update {
            it.copy(
                followAccess = it.followAccess?.copy(
                    followPolicy = policy.rawValue
                )
            )
        }
        return true
    }

    fun dismissSeriesNotice() {
        mutableState.update { it.copy(seriesNotice = null) }
    }
}
