package com.tellarex.core.backend

/** Push device registration body.
 *
 *  [toString] is overridden: the token is a push-address credential and must
 *  never reach a log sink through accidental stringification. */
data class OnePadelPushDeviceRegistration(
    val token: String,
    val environment: OnePadelPushEnvironment,
    /** "es" or "en". */
    val language: String,
    /** Uppercase country code, or null. */
    val region: String?,
    val platform: String = PLATFORM,
) {
    /**
     * The token and platform are left out, so logging or string-formatting a registration never
     * prints the push token.
     */
    override fun toString(): String =
        "OnePadelPushDeviceRegistration(environment=$environment, language=$language, region=$region)"

    companion object {
        /**
         * Default value for [platform] on registrations built in this client.
         */
        const val PLATFORM = "android"

        /** `isSpanish` selects the "es" or "en" language; a blank region
         *  becomes null. */
        fun of(
            token: String,
            environment: OnePadelPushEnvironment,
            isSpanish: Boolean,
            region: String?,
        ): OnePadelPushDeviceRegistration = OnePadelPushDeviceRegistration(
            token = token,
            environment = environment,
            language = if (isSpanish) "es" else "en",
            region = region?.trim()?.uppercase().takeIf { !it.isNullOrEmpty() },
        )
    }
}
