package com.tellarex.core.profile

/**
 * A [OnePadelProviderPhotoClient] API failure carrying the backend error code.
 */
class OnePadelProviderPhotoError(val code: String) : Exception(code)
