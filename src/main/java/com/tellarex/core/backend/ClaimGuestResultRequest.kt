package com.tellarex.core.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body claiming a guest-result link under the player's name in it. */
@Serializable
class ClaimGuestResultRequest(
    @SerialName("p_share_token") val token: String,
    @SerialName("p_player_name") val playerName: String,
)
