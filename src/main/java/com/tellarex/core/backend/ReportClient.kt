/*
 * Suspending contract for reporting a person by a reason, with optional free-text details and an
 * alsoBlock flag.
 */
package com.tellarex.core.backend

import com.tellarex.engine.PersonID

interface ReportClient {
    suspend fun reportPerson(
        personId: PersonID,
        reason: OnePadelReportReason,
        details: String?,
        alsoBlock: Boolean,
    )
}
