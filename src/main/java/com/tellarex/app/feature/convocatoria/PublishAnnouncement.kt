/*
 * Runs the announce step on an OpenRetaPublishModel, suspending through each of its calls.
 */
package com.tellarex.app.feature.convocatoria

import com.tellarex.core.series.OpenRetaPublishModel

internal suspend fun publishAnnouncement(model: OpenRetaPublishModel) {
    // When wantsToAnnounce(true) is false nothing is saved or reloaded; otherwise save runs first,
    // then loadRequests.
    if (!model.wantsToAnnounce(true)) return
    model.save()
    model.loadRequests()
}
