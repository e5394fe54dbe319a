/*
 * Wraps the app's backend calls for tournaments, profiles, avatar images, recurring series and
 * their occurrences, manual entries, guest results, contact matching, blocks and push devices, and
 * sends all of them through the shared SupabaseHttp helper. A typical call encodes a request
 * object with backendJson and sends it as a named RPC, a PostgREST table request or a Storage
 * request. It then decodes the text reply into the matching remote type. Where a reply is decoded
 * here, kotlinx.serialization failures become AuthServiceError.InvalidResponse, while HTTP
 * failures surface from the helper calls or from requireSuccess. The class holds no mutable state;
 * order matters only inside single methods, such as snapshot before record, or thumbnail before
 * full image before cleanup.
 */
package com.tellarex.core.backend

import com.tellarex.engine.PersonID
import java.net.URLEncoder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import com.tellarex.core.profile.OnePadelPhotoUrl
import com.tellarex.core.profile.ProfilePhoto
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.Serializable
import com.tellarex.core.auth.OnePadelPushSessionCredentials
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/**
 * Circle series and push device client backed by Supabase.
 * Cliente REST de Supabase (PostgREST, RPC y Storage) construido sobre [SupabaseHttp].
 * Every public call checks configuration first and then issues one named RPC through http.
 */
@Suppress("LongParameterList", "TooManyFunctions")
class SupabaseSyncClient(
    private val http: SupabaseHttp,
) : OnePadelCircleSeriesClient, OnePadelPushDeviceClient {

    private companion object {
        /**
         * The empty JSON object, sent as the body of RPCs that take no arguments, such as
         * list_my_hosted_records.
         */
        const val EMPTY = "{}"
    }

    // ─── Torneos ─────────────────────────────────────────────────────────────

    /** Sube la instantánea del torneo y después su registro; si `save_tournament_record` no existe en el servidor, solo avisa. */
    suspend fun uploadTournament(
        snapshot: ReplaceTournamentSnapshotRequest,
        recordJson: String,
    ) {
        http.requireConfigured()
        // The snapshot RPC runs outside the try, so any failure here, FeatureNotDeployed included,
        // propagates and the record is never sent.
        http.rpc("replace_tournament_snapshot", backendJson.encodeToString(snapshot))
        try {
            // The record request reuses the snapshot's tournament id, normalised by uuidParam, and
            // its sourceRevision, so the record is stored against the same revision that was just
            // replaced.
            val body =
                backendJson.encodeToString(
                    SaveTournamentRecordRequest(
                        uuidParam(snapshot.pTournament.id),
                        snapshot.pTournament.sourceRevision,
                        recordJson,
                    ),
                )
            http.rpc("save_tournament_record", body)
        } catch (error: SocialSyncError.FeatureNotDeployed) {
            OnePadelLog.warning("SupabaseSync", "save_tournament_record no está en el servidor todavía")
        }
    }

    suspend fun fetchHostedRecords(): List<HostedRecordRow> {
        http.requireConfigured()
        // The RPC takes no arguments, so the empty object is sent; the reply must be a JSON array
        // of rows.
        val raw = http.rpcReturning("list_my_hosted_records", EMPTY)
        return try {
            backendJson.decodeFromString<List<HostedRecordRow>>(raw)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /** Histórico de resultados de mis torneos (`list_my_tournament_results`). */
    suspend fun fetchResultHistory(): List<OccurrenceTournamentResult> {
        http.requireConfigured()
        val raw = http.rpcReturning("list_my_tournament_results", EMPTY)
        // Same pattern as fetchHostedRecords: an empty-object body, a list decode, and decoding
        // errors mapped to InvalidResponse.
        return try {
            backendJson.decodeFromString<List<OccurrenceTournamentResult>>(raw)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    // ─── Perfiles ────────────────────────────────────────────────────────────

    suspend fun uploadProfile(
        personId: PersonID,
        name: String,
        phone: String?,
        photoUrl: String?,
        userId: String,
    ): PersonID {
        // Writes the user row first and then asks the server which person id to use, so the
        // returned PersonID comes from the server reply and not from the personId argument.
        http.requireConfigured()
        val user = RemoteUser(userId, phone, name, photoUrl)
        // The third argument is the upsert flag, which createSeries passes by name. Passing true
        // here means an existing row with the same user id is updated rather than rejected.
        http.postRows("users", backendJson.encodeToString(listOf(user)), true)

        // resolve_or_link_person receives the local person id and the display name, and replies
        // with a single JSON string holding the id to use from now on.
        val response =
            http.rpcReturning(
                "resolve_or_link_person",
                backendJson.encodeToString(
                    ResolveOrLinkPersonRequest(
                        uuidParam(personId.rawValue),
                        name,
                    ),
                ),
            )
        val canonical =
            try {
                // The reply is a JSON string literal, quotes included, so it is decoded as String
                // rather than read as raw text.
                backendJson.decodeFromString<String>(response)
            } catch (error: IllegalArgumentException) {
                throw AuthServiceError.InvalidResponse
            }
        // A reply that decodes but is not a UUID that canonicalUuid accepts is treated as invalid
        // as well, so the caller never gets a malformed PersonID.
        val id = canonicalUuid(canonical) ?: throw AuthServiceError.InvalidResponse
        return PersonID(id)
    }

    /** Un solo perfil por id (`limit=1`). */
    suspend fun fetchProfile(userId: String): RemoteUser? {
        http.requireConfigured()
        // The userId is URL-encoded because it sits inside a PostgREST eq filter in the query
        // string. select=* returns every column, and limit=1 caps the reply at one row.
        val path = "users?id=eq.${URLEncoder.encode(userId, "UTF-8")}&select=*&limit=1"
        val raw = http.get(path)
        val rows =
            try {
                backendJson.decodeFromString<List<RemoteUser>>(raw)
            } catch (error: IllegalArgumentException) {
                throw AuthServiceError.InvalidResponse
            }
        // An empty array, meaning no such user, yields null instead of an error.
        return rows.firstOrNull()
    }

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
        // The full-size object always lives at the same per-user path, so each upload replaces the
        // previous image there.
        val avatarPath = "$userId/avatar.jpg"
        // The thumbnail name is derived from the version of the full-size bytes, not of the
        // thumbnail bytes, so a new main image gives the thumbnail a new name.
        val thumbName = OnePadelPhotoUrl.thumbnailName(ProfilePhoto.version(data))
        // Thumbnail first, under a versioned name.
        if (thumbnail != null) {
            uploadAvatarObject(thumbnail, "$userId/$thumbName", contentType)
        }
        // Nothing wraps the thumbnail upload, so if it throws, the full-size image is left
        // untouched.
        uploadAvatarObject(data, avatarPath, contentType)
        // Drop superseded thumbnails (best-effort, after the new version is live).
        val stale = quietly { avatarObjectNames(userId) }?.filter { it.startsWith("thumb-") && it != thumbName }
        if (!stale.isNullOrEmpty()) {
            // Deletion errors are swallowed too, so a cleanup failure never fails an upload that
            // already succeeded.
            quietly { removeAvatarObjects(stale.map { "$userId/$it" }) }
        }
        // The URL is built from the configured base URL and the public object path, not read from
        // any Storage reply, so it is the same string for every upload by this user.
        return "${http.config.supabaseUrl}/storage/v1/object/public/avatars/$avatarPath"
    }

    private suspend fun uploadAvatarObject(data: ByteArray, path: String, contentType: String) {
        // Sends the raw bytes to the Storage object endpoint. x-upsert true overwrites an existing
        // object at the path, and max-age=31536000 lets caches keep the object for 365 days.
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
        // If listing fails, the list is empty, and then only avatar.jpg is targeted; thumbnails
        // left over stay in the bucket.
        val names = quietly { avatarObjectNames(userId) }.orEmpty()
        // Names from the listing are relative to the user folder, so each one is joined back onto
        // "$userId/" before deletion; avatar.jpg is always included whether or not it was listed.
        val paths = listOf("$userId/avatar.jpg") +
            names.filter { it.startsWith("thumb-") }.map { "$userId/$it" }
        // Unlike in uploadAvatar, this call is not wrapped in quietly, but removeAvatarObjects
        // tolerates 400 and 404, so deleting an avatar that is already gone does not fail.
        removeAvatarObjects(paths)
    }

    private suspend fun avatarObjectNames(userId: String): List<String> {
        // The Storage list endpoint takes a JSON body with a folder prefix and a page size. For
        // user "u1" it becomes {"prefix":"u1/","limit":100}.
        val body = buildJsonObject {
            put("prefix", "$userId/")
            // At most 100 names come back, so objects beyond the first page are never seen by the
            // cleanup in uploadAvatar or deleteAvatar.
            put("limit", 100)
        }.toString()
        val request = http.request("/storage/v1/object/list/avatars").post(jsonBody(body))
        // This goes through executeAuthorized and then requireSuccess, so the session's
        // authorization is attached and any failing reply is handled by that helper before the
        // text is read.
        val text = http.executeAuthorized(request).requireSuccess().text
        val list = try {
            backendJson.decodeFromString<List<StorageObjectName>>(text)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // Only the object names are kept; anything else in each listed entry is not modelled by
        // StorageObjectName.
        return list.map { it.name }
    }

    /**
     * Borra del bucket `avatars` los objetos con esos prefijos. Un 400 o 404 no se trata como error.
     */
    private suspend fun removeAvatarObjects(paths: List<String>) {
        val body = buildJsonObject {
            // The body is {"prefixes":[...]} holding full object paths, sent with DELETE; for
            // example ["u1/avatar.jpg","u1/thumb-2"].
            put("prefixes", JsonArray(paths.map { JsonPrimitive(it) }))
        }.toString()
        val reply = http.executeAuthorized(
            http.request("/storage/v1/object/avatars").delete(jsonBody(body))
        )
        if (!reply.isSuccess && reply.code != 400 && reply.code != 404) {
            // Any other failing status is turned into an error by postgrestError, which is given
            // the whole reply.
            throw postgrestError(reply)
        }
    }

    suspend fun fetchOccurrenceFaces(occurrenceId: String, shareToken: String?): List<RemoteOccurrenceFace> {
        http.requireConfigured()
        // The body comes from ExplicitNullBodies.occurrenceFaces, built from the occurrence id and
        // the optional share token.
        val response = http.rpcReturning(
            "list_occurrence_faces",
            ExplicitNullBodies.occurrenceFaces(occurrenceId, shareToken).toString()
        )
        // The explicit ListSerializer gives the same result as the reified decodeFromString used
        // elsewhere; decoding errors again become InvalidResponse.
        return try {
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceFace.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchSeriesResults(occurrenceId: String, shareToken: String?): List<OccurrenceTournamentResult> {
        http.requireConfigured()
        // The request body is built by the same ExplicitNullBodies.occurrenceFaces call that
        // fetchOccurrenceFaces uses, only the RPC name differs.
        val response = http.rpcReturning(
            "list_series_results",
            ExplicitNullBodies.occurrenceFaces(occurrenceId, shareToken).toString()
        )
        return try {
            backendJson.decodeFromString(
                ListSerializer(OccurrenceTournamentResult.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchOccurrenceFacesPreview(occurrenceIds: List<String>): List<RemoteOccurrenceFace> {
        http.requireConfigured()
        // An empty id list returns before any request is sent.
        if (occurrenceIds.isEmpty()) return emptyList()
        val response = http.rpcReturning(
            "list_occurrences_faces_preview",
            backendJson.encodeToString(
                OccurrenceIdsRequest.serializer(),
                OccurrenceIdsRequest(occurrenceIds.take(50).map { it.uuidParam() })
            )
        )
        return try {
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceFace.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchOccurrenceOrganizers(
        occurrenceIds: List<String>,
        shareToken: String?
    ): List<RemoteOccurrenceOrganizer> {
        http.requireConfigured()
        // An empty list skips the request. As with the faces preview, only the first 50 ids reach
        // the server, here together with the optional share token.
        if (occurrenceIds.isEmpty()) return emptyList()
        val response = http.rpcReturning(
            "list_occurrences_organizers",
            ExplicitNullBodies.occurrenceOrganizers(occurrenceIds.take(50), shareToken).toString()
        )
        return try {
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceOrganizer.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /**
     * Series de las ocurrencias dadas (como mucho las 500 primeras) vía el RPC `occurrence_series`.
     */
    override suspend fun fetchOccurrenceSeries(occurrenceIds: List<String>): List<RemoteOccurrenceSeries> {
        http.requireConfigured()
        // Empty input returns an empty list without a request.
        if (occurrenceIds.isEmpty()) return emptyList()
        val response = http.rpcReturning(
            "occurrence_series",
            backendJson.encodeToString(
                OccurrenceIdsRequest.serializer(),
                OccurrenceIdsRequest(occurrenceIds.take(500).map { it.uuidParam() })
            )
        )
        return try {
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceSeries.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /**
     * Series del propio usuario vía el RPC `my_series_occurrences`.
     */
    override suspend fun fetchMySeriesOccurrences(): List<RemoteOccurrenceSeries> {
        http.requireConfigured()
        // No arguments; the literal "{}" matches EMPTY.
        val response = http.rpcReturning("my_series_occurrences", "{}")
        return try {
            backendJson.decodeFromString(
                ListSerializer(RemoteOccurrenceSeries.serializer()),
                response
            )
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun createSeries(draft: TournamentSeriesDraft, organizerUserId: String) {
        http.requireConfigured()
        // SocialMapper.series turns the draft and the organizer's user id into a single row.
        // upsert = false makes this a plain insert, so a clashing id is not merged into an
        // existing row.
        http.postRows(
            table = "tournament_series",
            json = backendJson.encodeToString(
                ListSerializer(RemoteTournamentSeries.serializer()),
                listOf(SocialMapper.series(draft, organizerUserId))
            ),
            upsert = false
        )
    }

    /** Create one concrete occurrence for a series. */
    suspend fun createOccurrence(draft: TournamentOccurrenceDraft) {
        http.requireConfigured()
        // The occurrence row is inserted without upsert, and the server's copy of the row is not
        // read back; callers needing it must fetch it afterwards.
        val payload = listOf(SocialMapper.occurrence(draft))
        http.postRows(
            "series_occurrences",
            backendJson.encodeToString(ListSerializer(RemoteTournamentOccurrence.serializer()), payload),
            false,
        )
    }

    /** Create a future occurrence through the server-side create_future_occurrence call. */
    suspend fun createFutureOccurrence(
        draft: TournamentOccurrenceDraft,
        scheduleRule: String?,
    ): RemoteTournamentOccurrence {
        http.requireConfigured()
        // Unlike createOccurrence, this goes through an RPC and returns the server's row. startsAt
        // is formatted by IsoDates.seconds, and scheduleRule may be null.
        val payload = FutureOccurrenceRequest(
            uuidParam(draft.seriesId),
            IsoDates.seconds(draft.startsAt),
            draft.timeZoneIdentifier,
            draft.capacity,
            scheduleRule,
        )
        val response = http.rpcReturning("create_future_occurrence", backendJson.encodeToString(FutureOccurrenceRequest.serializer(), payload))
        return try {
            backendJson.decodeFromString(RemoteTournamentOccurrence.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /** Move a future occurrence and persist the new schedule rule. */
    suspend fun rescheduleFutureOccurrence(
        id: String,
        startsAt: Instant,
        scheduleRule: String,
    ): RemoteTournamentOccurrence {
        http.requireConfigured()
        // The occurrence id is normalised with uuidParam and the new start is formatted by
        // IsoDates.seconds; the decoded reply is the occurrence as the server now stores it.
        val payload = RescheduleFutureOccurrenceRequest(
            uuidParam(id),
            IsoDates.seconds(startsAt),
            scheduleRule,
        )
        val response = http.rpcReturning("reschedule_future_occurrence", backendJson.encodeToString(RescheduleFutureOccurrenceRequest.serializer(), payload))
        return try {
            backendJson.decodeFromString(RemoteTournamentOccurrence.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /** Edit a series' name, schedule rule, capacity and start time. */
    suspend fun updateSeriesSettings(
        seriesId: String,
        title: String?,
        scheduleRule: String?,
        clearScheduleRule: Boolean,
        capacity: Int?,
        hour: Int?,
        minute: Int?,
    ) {
        http.requireConfigured()
        // Every field except seriesId is optional. clearScheduleRule travels as its own flag next
        // to the nullable scheduleRule; the server's reply is not read.
        http.rpc(
            "update_series_settings",
            backendJson.encodeToString(
                UpdateSeriesSettingsRequest.serializer(),
                UpdateSeriesSettingsRequest(
                    uuidParam(seriesId), title, scheduleRule, clearScheduleRule,
                    capacity, hour, minute,
                ),
            ),
        )
    }

    /** Patch only this occurrence's own fields. */
    suspend fun updateOccurrenceSettings(
        occurrenceId: String,
        title: String?,
        startsAt: Instant?,
        capacity: Int?,
        demoteOverflow: Boolean = false,
    ): RemoteTournamentOccurrence {
        http.requireConfigured()
        // Only startsAt is converted, through IsoDates.seconds; title and capacity go through as
        // given.
        val payload = UpdateOccurrenceSettingsRequest(
            uuidParam(occurrenceId),
            title,
            startsAt?.let { IsoDates.seconds(it) },
            capacity,
            demoteOverflow.takeIf { it },
        )
        val response = http.rpcReturning("update_occurrence_settings", backendJson.encodeToString(UpdateOccurrenceSettingsRequest.serializer(), payload))
        return try {
            backendJson.decodeFromString(RemoteTournamentOccurrence.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    /** Same settings update, but returns a report of the changes. */
    suspend fun updateSeriesSettingsReport(
        seriesId: String,
        title: String?,
        scheduleRule: String?,
        clearScheduleRule: Boolean,
        capacity: Int?,
        hour: Int?,
        minute: Int?,
        weekday: Int?,
    ): SeriesSettingsReport {
        http.requireConfigured()
        // Takes the same fields as updateSeriesSettings plus weekday, and reads back the server's
        // report instead of discarding the reply.
        val response = http.rpcReturning(
            "update_series_settings_report",
            backendJson.encodeToString(
                UpdateSeriesSettingsReportRequest.serializer(),
                UpdateSeriesSettingsReportRequest(
                    uuidParam(seriesId),
                    title,
                    scheduleRule,
                    clearScheduleRule,
                    capacity,
                    hour,
                    minute,
                    weekday,
                ),
            ),
        )
        // An empty or "null" reply gives a default SeriesSettingsReport instead of an error.
        return if (isNullBody(response)) {
            SeriesSettingsReport()
        } else {
            try {
                backendJson.decodeFromString(SeriesSettingsReport.serializer(), response)
            } catch (e: IllegalArgumentException) {
                throw AuthServiceError.InvalidResponse
            }
        }
    }

    /** Preview the demotions that a new capacity would cause for an occurrence. */
    suspend fun previewOccurrenceCapacity(
        occurrenceId: String,
        capacity: Int,
    ): List<RemoteCapacityDemotion> {
        http.requireConfigured()
        // Sends the occurrence id and the candidate capacity, and decodes the list of demotions
        // the server reports for that capacity.
        val response = http.rpcReturning(
            "preview_occurrence_capacity",
            backendJson.encodeToString(
                PreviewOccurrenceCapacityRequest.serializer(),
                PreviewOccurrenceCapacityRequest(uuidParam(occurrenceId), capacity),
            ),
        )
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteCapacityDemotion.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    // Series and occurrence calls: cancelling, deletion summaries, venue and opening
    // updates, following, registering and listing.
    suspend fun cancelOccurrence(occurrenceId: String): RemoteTournamentOccurrence {
        // Returns the occurrence row the server sends back after cancel_occurrence.
        http.requireConfigured()
        val body = backendJson.encodeToString(OccurrenceIdRequest(uuidParam(occurrenceId)))
        val response = http.rpcReturning("cancel_occurrence", body)
        return try {
            backendJson.decodeFromString<RemoteTournamentOccurrence>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun seriesDeletionSummary(seriesId: String): SeriesDeletionSummary {
        http.requireConfigured()
        // Reads the server's summary for a series through series_deletion_summary, keyed by the
        // normalised series id.
        val body = backendJson.encodeToString(SeriesIdRequest(uuidParam(seriesId)))
        val response = http.rpcReturning("series_deletion_summary", body)
        return try {
            backendJson.decodeFromString<SeriesDeletionSummary>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun updateSeriesVenue(seriesId: String, site: ConvocatoriaSite) {
        http.requireConfigured()
        // The venue body names the series and passes null for the occurrence;
        // updateOccurrenceVenue does the reverse with the same builder.
        http.rpc(
            "update_series_venue",
            ExplicitNullBodies.venue(seriesId = seriesId, occurrenceId = null, site = site).toString()
        )
    }

    suspend fun updateOccurrenceVenue(occurrenceId: String, site: ConvocatoriaSite) {
        http.requireConfigured()
        // Mirrors updateSeriesVenue: the occurrence id is set and the series id is null.
        http.rpc(
            "update_occurrence_venue",
            ExplicitNullBodies.venue(seriesId = null, occurrenceId = occurrenceId, site = site).toString()
        )
    }

    suspend fun updateSeriesRegistrationOpening(
        seriesId: String,
        opening: ConvocatoriaRegistrationOpening?
    ) {
        http.requireConfigured()
        // A null opening is handed to the body builder as it is.
        http.rpc(
            "update_series_registration_opening",
            ExplicitNullBodies.registrationOpening(seriesId, opening).toString()
        )
    }

    suspend fun setSeriesFollow(
        seriesId: String,
        notificationsEnabled: Boolean,
        shareToken: String? = null
    ): RemoteSeriesFollow {
        http.requireConfigured()
        val response = http.rpcReturning(
            "follow_series",
            backendJson.encodeToString(
                FollowSeriesRequest(
                    pSeriesId = uuidParam(seriesId),
                    pShareToken = shareToken?.let { uuidParam(it) },
                    pNotificationsEnabled = notificationsEnabled
                )
            )
        )
        return try {
            backendJson.decodeFromString<RemoteSeriesFollow>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun registerForOccurrence(
        occurrenceId: String,
        shareToken: String? = null
    ): RemoteOccurrenceRegistration {
        http.requireConfigured()
        // Registers through the server RPC with the normalised occurrence id and optional share
        // token, and returns the registration row it replies with.
        val response = http.rpcReturning(
            "register_for_occurrence",
            backendJson.encodeToString(
                OccurrenceTokenRequest(
                    occurrenceId = uuidParam(occurrenceId),
                    shareToken = shareToken?.let { uuidParam(it) }
                )
            )
        )
        return try {
            backendJson.decodeFromString<RemoteOccurrenceRegistration>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun cancelRegistration(occurrenceId: String): RemoteOccurrenceRegistration {
        http.requireConfigured()
        // Uses the same single-id request as cancelOccurrence and decodes the registration as the
        // server returns it.
        val response = http.rpcReturning(
            "cancel_occurrence_registration",
            backendJson.encodeToString(OccurrenceIdRequest(uuidParam(occurrenceId)))
        )
        return try {
            backendJson.decodeFromString<RemoteOccurrenceRegistration>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchMySeries(): List<RemoteTournamentSeries> {
        http.requireConfigured()
        // A plain table read with no filter, newest first by created_at; which rows come back is
        // decided by the server.
        val response = http.get("tournament_series?select=*&order=created_at.desc")
        return try {
            backendJson.decodeFromString<List<RemoteTournamentSeries>>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchMyOccurrences(): List<RemoteOrganizerOccurrence> {
        http.requireConfigured()
        // Also unfiltered, but sorted by starts_at ascending, so the earliest occurrence comes
        // first.
        val response = http.get("series_occurrences?select=*&order=starts_at.asc")
        return try {
            backendJson.decodeFromString<List<RemoteOrganizerOccurrence>>(response)
        } catch (error: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchMyRegistrations(): List<RemoteOccurrenceRegistration> {
        http.requireConfigured()
        // Unfiltered registration rows, newest first.
        val response = http.get("occurrence_registrations?select=*&order=created_at.desc")
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOccurrenceRegistration.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    // RPC get_occurrence; null when the server answers with a null body.
    suspend fun fetchOccurrence(
        id: String,
        shareToken: String? = null,
    ): OccurrenceDetail? {
        http.requireConfigured()
        val body =
            backendJson.encodeToString(
                OccurrenceTokenRequest.serializer(),
                OccurrenceTokenRequest(occurrenceId = uuidParam(id), shareToken = shareToken?.let(::uuidParam)),
            )
        val response = http.rpcReturning("get_occurrence", body)
        // An empty or "null" reply means the occurrence is unavailable to this caller, reported as
        // null rather than as InvalidResponse.
        if (isNullBody(response)) return null
        return try {
            backendJson.decodeFromString(OccurrenceDetail.serializer().nullable, response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    // The signed-in player's registration for one occurrence; null when there is none.
    suspend fun fetchMyRegistration(occurrenceId: String): RemoteOccurrenceRegistration? {
        http.requireConfigured()
        // Filters the table by occurrence id only; if several rows come back, firstOrNull keeps
        // the first and an empty array gives null.
        val query = "occurrence_registrations?occurrence_id=eq.${uuidParam(occurrenceId)}&select=*"
        val response = http.get(query)
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOccurrenceRegistration.serializer()), response).firstOrNull()
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchMySeriesFollows(): List<RemoteSeriesFollow> {
        http.requireConfigured()
        // Reads every follow row the server returns, unfiltered and in server order.
        val response = http.get("series_follows?select=*")
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteSeriesFollow.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun unfollowSeries(seriesId: String) {
        http.requireConfigured()
        // Deletes through a PostgREST filter on series_id; the id is normalised with uuidParam
        // before being placed in the query string.
        http.delete("series_follows?series_id=eq.${uuidParam(seriesId)}")
    }

    // The series view (list_series_occurrences) with include_past off, optionally
    // reached through a share token; null when the server answers with a null body.
    suspend fun fetchSeriesOccurrences(
        seriesId: String,
        shareToken: String? = null,
    ): SeriesOccurrencesFeed? {
        http.requireConfigured()
        val body =
            backendJson.encodeToString(
                ListSeriesOccurrencesRequest.serializer(),
                ListSeriesOccurrencesRequest(
                    pSeriesId = uuidParam(seriesId),
                    pShareToken = shareToken?.let(::uuidParam),
                    pIncludePast = false,
                ),
            )
        // An empty or "null" reply returns null before decoding.
        val response = http.rpcReturning("list_series_occurrences", body)
        if (isNullBody(response)) return null
        return try {
            backendJson.decodeFromString(SeriesOccurrencesFeed.serializer().nullable, response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    // The same series view, but with include_past on and no share token.
    suspend fun fetchPastSeriesOccurrences(seriesId: String): SeriesOccurrencesFeed? {
        http.requireConfigured()
        val body =
            backendJson.encodeToString(
                ListSeriesOccurrencesRequest.serializer(),
                ListSeriesOccurrencesRequest(
                    pSeriesId = uuidParam(seriesId),
                    pShareToken = null,
                    pIncludePast = true,
                ),
            )
        // Past occurrences are read without a share token, so this only works where the caller can
        // reach the series directly.
        val response = http.rpcReturning("list_series_occurrences", body)
        if (isNullBody(response)) return null
        return try {
            backendJson.decodeFromString(SeriesOccurrencesFeed.serializer().nullable, response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun deleteOccurrence(id: String) {
        http.requireConfigured()
        // deleteOwnedRows receives the filtered table path; the id is normalised with uuidParam
        // before being placed in the filter.
        http.deleteOwnedRows("series_occurrences?id=eq.${uuidParam(id)}")
    }

    suspend fun deleteSeries(id: String) {
        http.requireConfigured()
        // Same as deleteOccurrence, but against tournament_series.
        http.deleteOwnedRows("tournament_series?id=eq.${uuidParam(id)}")
    }

    // The roster of one occurrence, read through the list_occurrence_roster RPC.
    suspend fun fetchOccurrenceRoster(occurrenceId: String): List<RemoteOccurrenceRosterEntry> {
        http.requireConfigured()
        // Wraps the normalised occurrence id in OccurrenceIdRequest, the same shape used by the
        // cancel and registration calls.
        val body = backendJson.encodeToString(OccurrenceIdRequest.serializer(), OccurrenceIdRequest(uuidParam(occurrenceId)))
        val response = http.rpcReturning("list_occurrence_roster", body)
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOccurrenceRosterEntry.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    // Sends the backend RPC requests as JSON through the HTTP helper and decodes the replies.
    suspend fun fetchMyTournament(occurrenceId: String): OccurrenceTournamentResult? {
        // Asks get_my_tournament_by_occurrence for the caller's tournament in one occurrence; an
        // empty or "null" reply gives null.
        http.requireConfigured()
        val body = backendJson.encodeToString(
            OccurrenceIdRequest.serializer(),
            OccurrenceIdRequest(pOccurrenceId = occurrenceId.uuidParam())
        )
        val response = http.rpcReturning("get_my_tournament_by_occurrence", body)
        if (isNullBody(response)) return null
        return try {
            backendJson.decodeFromString(OccurrenceTournamentResult.serializer().nullable, response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun addManualEntry(
        occurrenceId: String,
        displayName: String,
        personId: PersonID?
    ): RemoteOccurrenceManualEntry {
        http.requireConfigured()
        // The person link is optional: personId's raw value is normalised with uuidParam only when
        // present, otherwise the field is null.
        val body = backendJson.encodeToString(
            AddManualEntryRequest.serializer(),
            AddManualEntryRequest(
                pOccurrenceId = occurrenceId.uuidParam(),
                pDisplayName = displayName,
                pPersonId = personId?.rawValue?.uuidParam()
            )
        )
        val response = http.rpcReturning("add_occurrence_manual_entry", body)
        return try {
            backendJson.decodeFromString(RemoteOccurrenceManualEntry.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun removeManualEntry(entryId: String) {
        http.requireConfigured()
        // Fire-and-forget RPC; the reply body is not read.
        http.rpc(
            "remove_occurrence_manual_entry",
            backendJson.encodeToString(
                EntryIdRequest.serializer(),
                EntryIdRequest(pEntryId = entryId.uuidParam())
            )
        )
    }

    suspend fun removeRegistration(registrationId: String) {
        http.requireConfigured()
        // The body is built directly as {"p_registration_id": "<uuid>"} rather than through a
        // request class.
        http.rpc(
            "remove_occurrence_registration",
            buildJsonObject { put("p_registration_id", registrationId.uuidParam()) }.toString()
        )
    }

    suspend fun fetchOccurrenceNameConflicts(occurrenceId: String): List<RemoteOccurrenceNameConflict> {
        http.requireConfigured()
        // Returns the name conflicts the server reports for one occurrence.
        val body = backendJson.encodeToString(
            OccurrenceIdRequest.serializer(),
            OccurrenceIdRequest(pOccurrenceId = occurrenceId.uuidParam())
        )
        val response = http.rpcReturning("list_occurrence_name_conflicts", body)
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteOccurrenceNameConflict.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun fetchMyNameConflicts(): List<RemoteMyNameConflict> {
        http.requireConfigured()
        // No arguments; returns the caller's own name conflicts across occurrences.
        val response = http.rpcReturning("list_my_name_conflicts", "{}")
        return try {
            backendJson.decodeFromString(ListSerializer(RemoteMyNameConflict.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun mergeManualEntry(entryId: String) {
        http.requireConfigured()
        // Same request shape as removeManualEntry, only the RPC differs; the reply is not read.
        http.rpc(
            "merge_occurrence_manual_entry",
            backendJson.encodeToString(
                EntryIdRequest.serializer(),
                EntryIdRequest(pEntryId = entryId.uuidParam())
            )
        )
    }

    suspend fun renameManualEntry(
        entryId: String,
        displayName: String
    ): RemoteOccurrenceManualEntry {
        http.requireConfigured()
        // Sends the normalised entry id with the new display name and returns the entry as the
        // server stores it afterwards.
        val body = backendJson.encodeToString(
            RenameManualEntryRequest.serializer(),
            RenameManualEntryRequest(pEntryId = entryId.uuidParam(), pDisplayName = displayName)
        )
        val response = http.rpcReturning("rename_occurrence_manual_entry", body)
        return try {
            backendJson.decodeFromString(RemoteOccurrenceManualEntry.serializer(), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }

    suspend fun markHomonyms(occurrenceId: String, nameKey: String) {
        http.requireConfigured()
        // The occurrence id is normalised, but nameKey is sent exactly as given.
        http.rpc(
            "mark_occurrence_homonyms",
            backendJson.encodeToString(
                MarkHomonymsRequest.serializer(),
                MarkHomonymsRequest(pOccurrenceId = occurrenceId.uuidParam(), pNameKey = nameKey)
            )
        )
    }

    suspend fun fetchGuestResult(token: String): GuestResultPage? {
        http.requireConfigured()
        // The share token is normalised with uuidParam before being sent.
        val body = backendJson.encodeToString(
            ShareTokenRequest.serializer(),
            ShareTokenRequest(pShareToken = token.uuidParam())
        )
        val response = http.rpcReturning("get_guest_result", body)
        if (isNullBody(response)) return null
        // An empty or "null" reply gives null. Otherwise the text is parsed into a JsonElement,
        // where malformed JSON becomes InvalidResponse, and GuestResultPage.fromJson builds the
        // page from it.
        return GuestResultPage.fromJson(parseOrInvalid(response))
    }

    suspend fun claimGuestResult(token: String, playerName: String): GuestResultClaim {
        http.requireConfigured()
        val body = backendJson.encodeToString(
            ClaimGuestResultRequest.serializer(),
            ClaimGuestResultRequest(token = token.uuidParam(), playerName = playerName)
        )
        val response = http.rpcReturning("claim_guest_result", body)
        // There is no null check here, unlike fetchGuestResult: the reply is always parsed and
        // handed to GuestResultClaim.fromJson.
        return GuestResultClaim.fromJson(parseOrInvalid(response))
    }

    // ── Guest results ──────────────────────────────────────────────────────

    /** Guest result claims for the caller. */
    suspend fun fetchGuestClaims(): List<GuestResultClaim> {
        http.requireConfigured()
        // No arguments; the parsed reply goes to GuestResultClaim.listFromJson, which builds the
        // list.
        val text = http.rpcReturning("list_my_guest_claims", "{}")
        return GuestResultClaim.listFromJson(parseOrInvalid(text))
    }

    // ── Contact Matching ───────────────────────────────────────────────────

    /**
     * Returns the accounts whose contact hash is in [hashes].
     * Empty input is a round-trip-free no-op.
     */
    suspend fun matchContactHashes(hashes: List<String>): List<OnePadelDirectoryMatch> {
        http.requireConfigured()
        // The empty check happens after requireConfigured, so an unconfigured client still fails
        // even for empty input.
        if (hashes.isEmpty()) return emptyList()
        val body = backendJson.encodeToString(MatchContactHashesRequest.serializer(), MatchContactHashesRequest(pHashes = hashes))
        val text = http.rpcReturning("match_contact_hashes", body)
        val remote = try {
            backendJson.decodeFromString(ListSerializer(RemoteDirectoryMatch.serializer()), text)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // Matches whose personId canonicalUuid cannot read are dropped, not reported as errors,
        // and photoUrl goes through urlOrNull. Three rows with one bad id yield two matches.
        return remote.mapNotNull { match ->
            val uuid = canonicalUuid(match.personId) ?: return@mapNotNull null
            OnePadelDirectoryMatch(
                hash = match.hash,
                personId = PersonID(uuid),
                displayName = match.displayName,
                photoUrl = urlOrNull(match.photoUrl),
            )
        }
    }

    /** Makes the caller's account discoverable (or hidden) via contacts. */
    suspend fun setContactDiscoverable(enabled: Boolean) {
        http.requireConfigured()
        // The flag is sent under the key "p_enabled", so false hides the account from contact
        // matching.
        val body = backendJson.encodeToString(SetContactDiscoverableRequest.serializer(), SetContactDiscoverableRequest(enabled))
        // The reply is not read; success is whatever http.rpc accepts.
        http.rpc("set_contact_discoverable", body)
    }

    // ── Blocks ─────────────────────────────────────────────────────────────

    /** Blocks a person. */
    suspend fun blockPerson(personId: PersonID) {
        http.requireConfigured()
        // The person's raw value is normalised with uuidParam; unblockPerson sends the same body
        // to another RPC.
        val body = backendJson.encodeToString(PersonIdRequest.serializer(), PersonIdRequest(uuidParam(personId.rawValue)))
        http.rpc("block_person", body)
    }

    /** Lifts a block. */
    suspend fun unblockPerson(personId: PersonID) {
        http.requireConfigured()
        val body = backendJson.encodeToString(PersonIdRequest.serializer(), PersonIdRequest(uuidParam(personId.rawValue)))
        http.rpc("unblock_person", body)
    }

    /** Persons blocked by the caller, with their display names. */
    suspend fun listMyBlocks(): List<OnePadelBlockedPerson> {
        http.requireConfigured()
        // The call takes no arguments.
        val text = http.rpcReturning("list_my_blocks", "{}")
        val remote = try {
            backendJson.decodeFromString(ListSerializer(RemoteBlockedPerson.serializer()), text)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // Rows with an unreadable personId are skipped, and a missing display name becomes an
        // empty string.
        return remote.mapNotNull { person ->
            val uuid = canonicalUuid(person.personId) ?: return@mapNotNull null
            OnePadelBlockedPerson(PersonID(uuid), person.displayName ?: "")
        }
    }

    /**
     * Of the given persons, those the backend reports as hidden for this
     * account. Empty input returns without a round trip.
     */
    suspend fun listHiddenPersons(personIds: List<PersonID>): Set<PersonID> {
        http.requireConfigured()
        // Returns before any request when the input is empty.
        if (personIds.isEmpty()) return emptySet()
        val body = backendJson.encodeToString(
            PersonIdsRequest.serializer(),
            PersonIdsRequest(pPersonIds = personIds.map { uuidParam(it.rawValue) }),
        )
        val text = http.rpcReturning("list_hidden_persons", body)
        val remote = try {
            backendJson.decodeFromString(ListSerializer(RemoteHiddenPerson.serializer()), text)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // Rows with unreadable ids are dropped, and collecting into a Set removes duplicates and
        // drops the server's ordering.
        return remote.mapNotNull { person ->
            canonicalUuid(person.personId)?.let(::PersonID)
        }.toSet()
    }

    /**
     * Resolves the given persons to their backend account name and photo.
     * Empty input returns without a round trip.
     */
    suspend fun listAccountPersons(personIds: List<PersonID>): List<OnePadelKnownAccount> {
        http.requireConfigured()
        // Returns before any request when the input is empty.
        if (personIds.isEmpty()) return emptyList()
        val body = backendJson.encodeToString(
            PersonIdsRequest.serializer(),
            PersonIdsRequest(pPersonIds = personIds.map { uuidParam(it.rawValue) }),
        )
        val text = http.rpcReturning("list_account_persons", body)
        val remote = try {
            backendJson.decodeFromString(ListSerializer(RemoteKnownAccount.serializer()), text)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // Rows with an unreadable personId are skipped; a missing name becomes "" and photoUrl
        // goes through urlOrNull.
        return remote.mapNotNull { account ->
            val uuid = canonicalUuid(account.personId) ?: return@mapNotNull null
            OnePadelKnownAccount(
                personId = PersonID(uuid),
                displayName = account.displayName ?: "",
                photoUrl = urlOrNull(account.photoUrl),
            )
        }
    }

    override suspend fun registerPushDevice(registration: OnePadelPushDeviceRegistration) {
        // Registration goes through http.rpc with the helper's own session, unlike
        // unregisterPushDevice, which sends credentials it is given.
        http.requireConfigured()
        // The push token is sent as pToken, and the environment is sent by its rawValue rather
        // than by name.
        val body = backendJson.encodeToString(
            RegisterPushDeviceRequest.serializer(),
            RegisterPushDeviceRequest(
                pToken = registration.token,
                pEnvironment = registration.environment.rawValue,
                pLanguage = registration.language,
                pRegion = registration.region,
                pPlatform = registration.platform,
            ),
        )
        http.rpc("register_push_device", body)
    }

    override suspend fun unregisterPushDevice(
        token: String,
        credentials: OnePadelPushSessionCredentials,
    ) {
        http.requireConfigured()
        // Builds the body with the reified encode helper.
        val body = encode(PushTokenRequest(pToken = token))
        // The first attempt uses the access token passed in with the credentials.
        val reply = postUnregisterPushDevice(body, credentials.accessToken)
        // On 401, refresh the access token once and retry with the new token.
        val refreshToken = credentials.refreshToken
        // Only a 401 combined with a refresh token leads to a retry; any other failing code, or a
        // 401 without a refresh token, falls through to requireSuccess on the first reply.
        if (reply.code == 401 && refreshToken != null) {
            // If the refresh fails, the original 401 reply goes through requireSuccess and the
            // method returns; there is no second attempt.
            val refreshed = freshAccessToken(refreshToken) ?: run { reply.requireSuccess(); return }
            // The refreshed token is used for this single retry and is not stored anywhere in this
            // class.
            postUnregisterPushDevice(body, refreshed).requireSuccess()
            return
        }
        reply.requireSuccess()
    }

    /**
     * Builds the RPC request by hand with the given bearer token and sends it through
     * http.execute, not executeAuthorized, so the token in the header is the one the caller
     * passed.
     */
    private suspend fun postUnregisterPushDevice(body: String, accessToken: String): HttpReply =
        http.execute(
            http.request("/rest/v1/rpc/unregister_push_device")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(jsonBody(body))
                .build(),
        )

    /** GoTrue refresh-token exchange for a fresh access token, or null when not recoverable. */
    private suspend fun freshAccessToken(refreshToken: String): String? {
        // Exchanges the refresh token at the auth token endpoint with grant_type=refresh_token and
        // a {"refresh_token": ...} body.
        val reply = http.execute(
            http.request("/auth/v1/token?grant_type=refresh_token")
                .header("Content-Type", "application/json")
                .post(jsonBody(buildJsonObject { put("refresh_token", refreshToken) }.toString()))
                .build(),
        )
        // A failing status, a reply that parseObject does not turn into an object, or a missing
        // access_token all end in null, so the caller falls back to its original reply.
        if (!reply.isSuccess) return null
        val json = parseObject(reply.text) ?: return null
        return json.string("access_token")
    }

    /**
     * serializer<T>() resolves the serializer from the reified type, so callers pass only the
     * value.
     */
    private inline fun <reified T> encode(value: T): String =
        backendJson.encodeToString(serializer<T>(), value)

    /**
     * Runs a best-effort step and turns any Exception into null. CancellationException is rethrown
     * first, so coroutine cancellation still stops the caller; Errors are not caught at all.
     */
    private suspend fun <T> quietly(block: suspend () -> T?): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    // `inline` + `reified` + kotlinx-serialization = the decoded type's real generic arguments
    // survive without needing an explicit `KSerializer<T>` argument.
    private inline fun <reified T> decode(text: String): T =
        try {
            backendJson.decodeFromString(serializer<T>(), text)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }

    private inline fun <reified T> decodeOptional(text: String): T? =
        if (isNullBody(text)) null else try {
            backendJson.decodeFromString(serializer<T?>(), text)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }

    /**
     * Whitespace is trimmed first, so "", "  " and " null\n" all count as null, while "NULL" or
     * "{}" do not.
     */
    private fun isNullBody(text: String): Boolean {
        val trimmed = text.trim()
        return trimmed.isEmpty() || trimmed == "null"
    }

    /**
     * Parses without binding to a type, for the callers that build results through fromJson;
     * malformed JSON becomes InvalidResponse.
     */
    private fun parseOrInvalid(text: String): JsonElement =
        try {
            backendJson.parseToJsonElement(text)
        } catch (_: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }

    /**
     * Models each entry in the Storage list reply by its name only.
     */
    @Serializable
    private class StorageObjectName(val name: String)
}
