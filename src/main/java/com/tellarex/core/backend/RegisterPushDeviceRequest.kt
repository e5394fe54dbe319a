package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * Request payload for registering a device for push notifications.
 * [pRegion] is optional and left out of the encoded output when null.
 */
@Serializable
class RegisterPushDeviceRequest(
    val pToken: String,
    val pEnvironment: String,
    val pLanguage: String,
    val pRegion: String? = null,
    val pPlatform: String,
)
