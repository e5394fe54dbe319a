package com.tellarex.core.profile

import com.tellarex.core.auth.AuthProvider
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads the provider photo into the own profile.
 *
 * Two pulls, both a plain server copy through [OnePadelProviderPhotoClient]:
 *   - [use] — the server reads the provider's photo itself and copies it (the client
 *     sends only the provider). No fallback.
 *   - [fillOnSignIn] — automatic try after sign-in. Facebook with a callback URL on the
 *     fbsbx.com host goes through [use]; otherwise the server copy runs only when the
 *     user has no photo yet and the provider photo is real. Silent: errors are swallowed.
 */
class OnePadelProviderPhotoModel(
    private val client: OnePadelProviderPhotoClient?,
    private val profiles: ProfileStore,
) {
    private val _isWorking = MutableStateFlow(false)
    /** True while a photo copy is running. */
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()

    /**
     * Copies the photo of [provider] via the server and stores the returned URL in the
     * profile. Returns null on success, otherwise an error code: `unavailable` when there
     * is no client or a copy is already running, the server's code for
     * [OnePadelProviderPhotoError], `network` for any other failure.
     */
    suspend fun use(provider: AuthProvider): String? {
        val client = client ?: return "unavailable"
        // A second call while a copy is running returns "unavailable" instead of starting a
        // parallel copy.
        if (_isWorking.value) return "unavailable"
        _isWorking.value = true
        try {
            val photoUrl = client.useProviderPhoto(provider, onlyIfUnchosen = false)
            // The thumbnail is cleared because it belonged to the old photo. With no loaded
            // profile nothing is saved, yet the call still reports success.
            profiles.profile.value?.let { profiles.save(it.copy(photoURL = photoUrl, photoData = null)) }
            return null
        } catch (error: CancellationException) {
            throw error
        } catch (error: OnePadelProviderPhotoError) {
            return error.code
        } catch (_: Exception) {
            return "network"
        } finally {
            // Runs on every exit, including cancellation, so the busy flag can never stay set.
            _isWorking.value = false
        }
    }

    /**
     * Auto-fill after sign-in. Facebook with a callback [photoUrl] on the fbsbx.com host
     * is handed to [use]. Otherwise, for an offered provider without a callback URL, the
     * server copy is taken only if [providerPhotoIsReal] is set and [hasOwnPhoto] is
     * false. Silent: no error is reported.
     */
    suspend fun fillOnSignIn(
        provider: AuthProvider?,
        photoUrl: String?,
        hasOwnPhoto: Boolean,
        providerPhotoIsReal: Boolean,
    ) {
        // This path ignores hasOwnPhoto and providerPhotoIsReal: a Facebook callback URL always
        // triggers the copy. Any host containing fbsbx.com matches.
        if (provider == AuthProvider.FACEBOOK && photoUrl != null && isFacebookCdn(photoUrl)) {
            use(AuthProvider.FACEBOOK)
            return
        }
        val provider = offers(provider) ?: return // only providers the row offers
        // Any other callback URL means nothing is copied automatically.
        if (photoUrl != null) return
        if (hasOwnPhoto || !providerPhotoIsReal) return // people with their own photo stay untouched
        val client = client ?: return
        if (_isWorking.value) return
        _isWorking.value = true
        try {
            val photoUrl = client.useProviderPhoto(provider, onlyIfUnchosen = true)
            // Unlike use, the stored thumbnailUrl is left as it is.
            profiles.profile.value?.let { profiles.save(it.copy(photoURL = photoUrl)) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        } finally {
            _isWorking.value = false
        }
    }

    /** Records the photo tombstone after a save: [removed] when the photo was removed, false when replaced. Silent. */
    suspend fun recordRemoved(removed: Boolean) {
        val client = client ?: return
        try {
            client.setPhotoRemoved(removed)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    companion object {
        /** The providers the row may copy the photo from (Google and Facebook); anything else → null. */
        fun offers(provider: AuthProvider?): AuthProvider? = when (provider) {
            AuthProvider.GOOGLE, AuthProvider.FACEBOOK -> provider
            else -> null
        }

        /** Whether [url] parses and its host contains fbsbx.com. */
        private fun isFacebookCdn(url: String): Boolean {
            // Unparsable URLs and relative URLs (null host) both count as not Facebook.
            val host = runCatching { URI(url).host }.getOrNull()
            return host != null && host.contains("fbsbx.com")
        }
    }
}
