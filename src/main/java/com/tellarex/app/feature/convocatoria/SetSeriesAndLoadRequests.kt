/*
 * Updates the model's series setting from a stopping flag, then loads requests.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

private class SetSeriesAndLoadRequests(
    private val stopping: Boolean,
) {
    suspend operator fun invoke(model: OpenRetaPublishModel) {
        // The flag is inverted: stopping true passes false, stopping false passes true.
        model.setSeries(!stopping)
        model.loadRequests()
    }
}
