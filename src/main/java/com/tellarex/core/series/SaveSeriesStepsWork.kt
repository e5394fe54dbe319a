package com.tellarex.core.series

import com.tellarex.core.backend.SeriesSettingsReport
import com.tellarex.core.backend.SocialSyncError
import java.time.DayOfWeek
import java.time.LocalTime

/**
 * Saves the series title, schedule rule and capacity together with the given time and weekday.
 * When the reporting RPC is not deployed, falls back to the plain settings RPC, which has no
 * weekday; a weekday change then rethrows instead.
 */
class SaveSeriesStepsWork(
    private val store: ConvocatoriaDetailStore,
    private val seriesId: String,
    private val title: String?,
    private val rule: String?,
    private val capacity: Int?,
    private val time: LocalTime?,
    private val day: DayOfWeek?,
) {
    /**
     * Null before invoke, and after a save that took the fallback path.
     */
    var report: SeriesSettingsReport? = null
        private set

    suspend operator fun invoke() {
        val client = store.client
        try {
            // clearScheduleRule is always sent as false; 19:30 is sent as hour 19, minute 30.
            report = client.updateSeriesSettingsReport(
                seriesId = seriesId,
                title = title,
                scheduleRule = rule,
                clearScheduleRule = false,
                capacity = capacity,
                hour = time?.hour,
                minute = time?.minute,
                weekday = day?.value,
            )
        } catch (deployed: SocialSyncError.FeatureNotDeployed) {
            if (day != null) throw deployed // the fallback RPC cannot move the day
            // Only FeatureNotDeployed falls back here; any other error propagates with report
            // unchanged.
            client.updateSeriesSettings(
                seriesId = seriesId,
                title = title,
                scheduleRule = rule,
                clearScheduleRule = false,
                capacity = capacity,
                hour = time?.hour,
                minute = time?.minute,
            )
            // Cleared so that a report from an earlier run is not left behind.
            report = null
        }
    }
}
