package com.tellarex.core.profile

import java.net.URI
import java.security.MessageDigest

/**
 * Size limits and version logic of profile photos. Every publication carries its
 * version as `?v=<SHA-256 prefix>` on the photo URL.
 */
object ProfilePhoto {
    /** Maximum size of the photo in bytes (400 kB). */
    const val MAX_BYTES: Int = 409_600

    /** Max long edge in pixels after downscaling. */
    const val MAX_DIMENSION: Int = 1080

    /** Thumbnail edge length in pixels. */
    const val THUMBNAIL_DIMENSION: Int = 256

    /** Thumbnail JPEG quality. */
    const val THUMBNAIL_QUALITY: Int = 70

    /**
     * Version token of the bytes — the first 8 bytes of their SHA-256
     * (16 hex chars). Changes on every byte change, stays equal for identical bytes.
     */
    fun version(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // Masking with 0xff makes negative bytes format as two hex digits (-1 → "ff"). 8 bytes
        // give 16 characters.
        return digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Canonical URL value of the photo: [base] without its query, with the version
     * token as `?v=`, keeping a fragment if present.
     */
    fun publishedURL(base: String, data: ByteArray): String {
        // The fragment is split off first, so a '?' inside it is not taken as the query start. For
        // example, "…/a.jpg?old=1#f" becomes "…/a.jpg?v=<token>#f".
        val fragment = base.substringAfter('#', missingDelimiterValue = "").let { if (it.isEmpty()) "" else "#$it" }
        val withoutFragment = base.substringBefore('#')
        val withoutQuery = withoutFragment.substringBefore('?')
        return "$withoutQuery?v=${version(data)}$fragment"
    }

    /**
     * Whether `url` is an `/avatars/` URL published off exactly these bytes
     * (its `v` query value equals [version] of [data]).
     */
    fun isPublished(url: String?, data: ByteArray): Boolean {
        if (url == null) return false
        // A malformed URL yields false instead of throwing.
        val uri = runCatching { URI(url) }.getOrElse { return false }
        if (uri.path?.contains("/avatars/") != true) return false
        // Only the first v parameter counts. It is compared raw, which works because the token is
        // plain hex.
        val version = uri.rawQuery
            ?.split('&')
            ?.firstOrNull { it.substringBefore('=') == "v" }
            ?.substringAfter('=', missingDelimiterValue = "")
        return version == version(data)
    }
}
