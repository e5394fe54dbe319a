/*
 * Sealed exception set for live following failures, so a when can match every case exhaustively.
 */
package com.tellarex.core.live

sealed class LiveFollowingError(message: String) : Exception(message) {
    /**
     * The message includes the rejected schema number.
     */
    data class UnsupportedSchema(val schema: Int) : LiveFollowingError("unsupported schema $schema")
    data object NotOrganizer : LiveFollowingError("not organizer")
    data object NotAvailable : LiveFollowingError("not available")
}
