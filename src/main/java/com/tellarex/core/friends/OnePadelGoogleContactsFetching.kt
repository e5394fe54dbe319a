package com.tellarex.core.friends

// La puerta a los contactos de Google.
interface OnePadelGoogleContactsFetching {
    /**
     * Suspends; each implementation decides how accessToken and regionCode are used.
     */
    suspend fun contacts(
        accessToken: String,
        regionCode: String?,
    ): List<OnePadelImportedContact>
}
