package com.tellarex.core.backend

import com.tellarex.core.profile.OnePadelPhotoUrl
import com.tellarex.core.profile.ProfilePhoto
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Circle series and push device client backed by Supabase.
 */
@Suppress("LongParameterList", "TooManyFunctions")
class SupabaseSyncClient(
    private val http: SupabaseHttp,
) : OnePadelCircleSeriesClient, OnePadelPushDeviceClient {

    private companion object

    // ── Avatars (Supabase Storage) ───────────────────────────────────────────

    /**
     * Uploads an avatar to the public `avatars` Storage bucket. Returns the absolute public URL of
     * the uploaded object.
     */
    suspend fun uploadAvatar(
        data: ByteArray,
        userId: String,
        contentType: String,
        thumbnail: ByteArray?,
    ): String {
        http.requireConfigured()
        val avatarPath = "$userId/avatar.jpg"
        // The thumbnail name comes from the version of the full-size bytes, so each new avatar
        // gets its own thumbnail object.
        val thumbName = OnePadelPhotoUrl.thumbnailName(ProfilePhoto.version(data))
        // Thumbnail first, under a versioned name.
        if (thumbnail != null) {
            uploadAvatarObject(thumbnail, "$userId/$thumbName", contentType)
        }
        // A failed thumbnail upload throws before this point, leaving the previous full-size
        // avatar untouched.
        uploadAvatarObject(data, avatarPath, contentType)
        // Drop superseded thumbnails (best-effort, after the new version is live).
        val stale = quietly { avatarObjectNames(userId) }?.filter { it.startsWith("thumb-") && it != thumbName }
        if (!stale.isNullOrEmpty()) {
            quietly { removeAvatarObjects(stale.map { "$userId/$it" }) }
        }
        return "${http.config.supabaseUrl}/storage/v1/object/public/avatars/$avatarPath"
    }

    private suspend fun uploadAvatarObject(data: ByteArray, path: String, contentType: String) {
        val request = http.request("/storage/v1/object/avatars/$path")
            .header("Content-Type", contentType)
            .header("x-upsert", "true")
            .header("cache-control", "public, max-age=31536000, immutable")
            .post(data.toRequestBody(contentType.toMediaTypeOrNull()))
        http.executeAuthorized(request).requireSuccess()
    }

    /** Deletes a profile's avatar (full size + thumbnails) from Storage. */
    suspend fun deleteAvatar(userId: String) {
        http.requireConfigured()
        // A failed listing still deletes avatar.jpg; only the thumbnails are then left behind.
        val names = quietly { avatarObjectNames(userId) }.orEmpty()
        val paths = listOf("$userId/avatar.jpg") +
            names.filter { it.startsWith("thumb-") }.map { "$userId/$it" }
        removeAvatarObjects(paths)
    }

    private suspend fun avatarObjectNames(userId: String): List<String> {
        val body = buildJsonObject {
            put("prefix", "$userId/")
            // Only the first 100 objects under the prefix are returned, so any thumbnails beyond
            // that are neither cleaned up nor deleted.
            put("limit", 100)
        }.toString()
        val request = http.request("/storage/v1/object/list/avatars").post(body.jsonBody())
        val text = http.executeAuthorized(request).requireSuccess().text
        val list = try {
            backendJson.decodeFromString<List<StorageObjectName>>(text)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        return list.map { it.name }
    }
}
