package com.tellarex.core.profile

/** Inspector de fotos de una cuenta proveedora. */
interface ProviderPhotoInspector {
    /** `true` si la imagen en [url] es el avatar por defecto de la cuenta. */
    suspend fun isDefaultAvatar(url: String): Boolean?

    /** Si la foto no es el avatar por defecto se considera suya. */
    suspend fun isRealPhoto(url: String): Boolean = isDefaultAvatar(url) == false

    companion object {
        /** Inspector que acepta cualquier foto: nunca la considera avatar por defecto. */
        val AcceptAll: ProviderPhotoInspector = object : ProviderPhotoInspector {
            // Every URL therefore counts as a real photo, since isRealPhoto negates this result.
            override suspend fun isDefaultAvatar(url: String): Boolean = false
        }
    }
}
