package com.tellarex.core.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body carrying an occurrence id and, when reached through a link, its share token. */
@Serializable
class OccurrenceTokenRequest(
    @SerialName("p_occurrence_id") val occurrenceId: String,
    @SerialName("p_share_token") val shareToken: String? = null,
)
