package com.tellarex.core.backend

import com.tellarex.core.auth.OnePadelPushSessionCredentials

/** Device-token registration contract. */
interface OnePadelPushDeviceClient {

    /** Registers this device's push token. */
    suspend fun registerPushDevice(registration: OnePadelPushDeviceRegistration)

    /** Unregisters this device's push token using [credentials]. */
    suspend fun unregisterPushDevice(token: String, credentials: OnePadelPushSessionCredentials)
}
