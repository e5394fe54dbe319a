package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Whether a series is open to the public, and the open-entry settings that go with it. */
@Serializable
data class RemoteSeriesOpenState(
    /** True when the series is open to the public. */
    val openToPublic: Boolean,
    /** The entry mode for open joins; null when absent. */
    val openEntryMode: String? = null,
    /** The court cost setting for open joins; null when absent. */
    val openCourtCost: String? = null,
)
