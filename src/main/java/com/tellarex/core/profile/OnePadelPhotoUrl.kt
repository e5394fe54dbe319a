package com.tellarex.core.profile

import java.net.URI

/**
 * One-Padel-hosted photo URLs (`.../storage/v1/object/public/avatars/<owner>/avatar.jpg`).
 * The thumbnail is a sibling object whose name embeds the photo `v` param.
 * External URLs (Google) keep the `=sNNN-c` sizing below.
 */
object OnePadelPhotoUrl {
    /** `.../avatars/<owner>/avatar.jpg` — any version (v present or absent). */
    private const val STORAGE_AVATAR_MARKER = "/storage/v1/object/public/avatars/"

    /** Largest requested size that is served by the thumbnail. */
    const val THUMBNAIL_MAX_PIXELS = 256

    const val FULL_PIXELS = 1080

    fun thumbnailName(version: String): String = "thumb-$version.jpg"

    /** True for the One-Padel-hosted current photo. */
    fun isHostedAvatar(url: String): Boolean {
        val path = parse(url)?.rawPath ?: return false
        return path.contains(STORAGE_AVATAR_MARKER) && path.endsWith("/avatar.jpg")
    }

    /** Sibling thumbnail URL derived from a current-photo `?v=<version>` URL; null when not ours/parseable. */
    fun thumbnail(url: String): String? {
        val uri = parse(url) ?: return null
        val path = uri.rawPath ?: return null
        if (!path.contains(STORAGE_AVATAR_MARKER) || !path.endsWith("/avatar.jpg")) return null
        val version = uri.rawQuery
            ?.split('&')
            ?.firstOrNull { it.substringBefore('=') == "v" }
            ?.substringAfter('=', "") ?: return null
        // The version also lands in an object name: alphanumeric only.
        if (version.isEmpty() || !version.all { it.isLetterOrDigit() }) return null
        // Drops the query, so `.../avatar.jpg?v=7` becomes `.../thumb-7.jpg`.
        val base = url.substringBefore('?').removeSuffix("avatar.jpg")
        return base + thumbnailName(version)
    }

    /** The full-size current-photo URL a thumbnail URL derives from; null when not one of ours. */
    fun fullSize(thumbnail: String): String? {
        val uri = parse(thumbnail) ?: return null
        val path = uri.rawPath ?: return null
        val file = path.substringAfterLast('/')
        if (!path.contains(STORAGE_AVATAR_MARKER) || !file.startsWith("thumb-") || !file.endsWith(".jpg")) {
            return null
        }
        val version = file.removePrefix("thumb-").removeSuffix(".jpg")
        if (version.isEmpty()) return null
        // Maps `.../thumb-7.jpg` back to `.../avatar.jpg?v=7`; the version's characters are not
        // checked here.
        return thumbnail.substringBefore('?').removeSuffix(file) + "avatar.jpg?v=$version"
    }

    // Bucketed pixel targets: a fixed ladder keeps URLs cache-friendly.
    val STEPS = listOf(96, 192, 384, FULL_PIXELS)

    // Google profile photos end in a size param: `=s96`, `=s96-c` (already square-cropped).
    private val GOOGLE_SIZE = Regex("=s\\d+(-c)?$")

    /**
     * Size-limited variant of [url] to load a photo within ~[pixels] per side.
     * One-Padel caps up to 256px serve the sibling thumbnail; Google photo URLs
     * get their `=sNNN-c` suffix bucketed; all other URLs pass through.
     */
    fun sized(url: String, pixels: Int): String {
        // If no thumbnail can be derived, fall through to the Google sizing below.
        if (pixels <= THUMBNAIL_MAX_PIXELS) thumbnail(url)?.let { return it }
        val host = parse(url)?.host ?: return url
        if (!host.endsWith("googleusercontent.com")) return url // One-Padel hosted URLs pass through here.
        // Rounds up to the next bucket and caps at the last one, so 200 gives 384 and 2000 gives
        // 1080.
        val steps = STEPS.firstOrNull { it >= pixels } ?: STEPS.last()
        // Only a trailing `=sNNN` or `=sNNN-c` is replaced, always with `-c`; other URLs come back
        // unchanged.
        return if (GOOGLE_SIZE.containsMatchIn(url)) url.replace(GOOGLE_SIZE, "=s$steps-c") else url
    }

    /**
     * A malformed URL gives null instead of throwing, so callers treat it as not hosted.
     */
    private fun parse(url: String): URI? = try { URI(url) } catch (_: Throwable) { null }
}
