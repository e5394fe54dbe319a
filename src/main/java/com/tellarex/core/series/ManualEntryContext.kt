package com.tellarex.core.series

/**
 * What the entry view needs to say whose series it is. Plain data.
 */
data class ManualEntryContext(
    /** First name of the organizer, or null when none is known. */
    val organizerFirstName: String?,
    /** True when the viewer is the organizer. */
    val viewerIsOrganizer: Boolean,
    /** Link to the series on the web, or null when not known. */
    val shareUrl: String?,
)
