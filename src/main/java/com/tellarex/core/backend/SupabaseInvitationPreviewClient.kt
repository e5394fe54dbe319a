package com.tellarex.core.backend

import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The live [InvitationPreviewClient].
 *
 * Resolves an invitation through the `invitation_preview` RPC, passing the
 * occurrence id and the invite's share token. The request is authorized with
 * the anon key only. Any transport failure, unsuccessful reply or unreadable
 * body resolves to [InvitationPreviewClient.Outcome.Unavailable]; an empty
 * result resolves to [InvitationPreviewClient.Outcome.Invalid].
 */
class SupabaseInvitationPreviewClient(private val http: SupabaseHttp) : InvitationPreviewClient {

    override suspend fun fetch(invite: ConvocatoriaInvite): InvitationPreviewClient.Outcome {
        // Without a share token or a configured backend there is nothing to
        // query; both render the unavailable shell without touching the network.
        val shareToken = invite.shareToken ?: return InvitationPreviewClient.Outcome.Unavailable
        if (!http.config.isConfigured) return InvitationPreviewClient.Outcome.Unavailable

        val body = buildJsonObject {
            put("p_occurrence_id", uuidParam(invite.occurrenceId))
            put("p_share_token", uuidParam(shareToken))
        }

        val response = try {
            // Anon-only: the bearer is the public anon key, not a user session.
            http.execute(
                http.request("/rest/v1/rpc/invitation_preview")
                    .header("Authorization", "Bearer ${http.config.supabaseAnonKey}")
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .post(jsonBody(body.toString()))
                    .build(),
            )
        } catch (e: CancellationException) {
            // Rethrow cancellation before the general catch below so a cancelled coroutine stops
            // instead of being reported as Unavailable.
            throw e
        } catch (e: Exception) {
            return InvitationPreviewClient.Outcome.Unavailable
        }
        // A non-success reply counts as a backend problem, never as proof that the link is
        // invalid.
        if (!response.isSuccess) return InvitationPreviewClient.Outcome.Unavailable

        val rows = runCatching {
            // The RPC reply is decoded as a JSON array of rows. Row.startsAt has no default, so a
            // row without it fails decoding here and yields Unavailable rather than Invalid.
            backendJson.decodeFromString(ListSerializer(Row.serializer()), response.text)
        }.getOrNull() ?: return InvitationPreviewClient.Outcome.Unavailable

        // An empty result means the link does not resolve to an invitation.
        val row = rows.firstOrNull() ?: return InvitationPreviewClient.Outcome.Invalid
        // A row that was returned but whose start time or status can't be read gives Unavailable,
        // not Invalid: the link resolved, but its data can't be shown.
        val result = preview(row)

        return if (result != null) {
            InvitationPreviewClient.Outcome.Preview(result)
        } else {
            InvitationPreviewClient.Outcome.Unavailable
        }
    }

    /** Maps a row, or `null` when its required core is unreadable (unknown status / bad start time). */
    private fun preview(row: Row): OnePadelInvitationPreview? {
        val startsAt = SocialDates.parse(row.startsAt) ?: return null
        // Statuses unknown to Status.parse, including a null status, reject the row.
        val status = OnePadelInvitationPreview.Status.parse(row.status) ?: return null
        // Only the start time and status can reject a row. Other missing fields degrade: counts
        // become 0 and the title becomes empty.
        return OnePadelInvitationPreview(
            organizerFirstName = row.organizerFirstName?.trim().orEmpty(),
            // Anything that isn't a usable URL degrades to no photo.
            organizerPhotoUrl = row.organizerPhotoUrl.urlOrNull(),
            title = row.title ?: "",
            startsAt = startsAt,
            // The occurrence's own zone renders the instant; a missing or
            // unknown zone degrades to this device's.
            zone = row.timeZone?.let { runCatching { ZoneId.of(it) }.getOrNull() }
                ?: ZoneId.systemDefault(),
            venueName = row.venueName,
            formatKey = row.formatName,
            capacity = row.capacity ?: 0,
            goingCount = row.goingCount ?: 0,
            // Clamp: an over-occupied occurrence shows 0 remaining, never a negative count.
            spotsLeft = max(0, row.spotsLeft ?: 0),
            status = status,
        )
    }

    /** PostgREST row for `invitation_preview`. */
    @Serializable
    private data class Row(
        val organizerFirstName: String? = null,
        val organizerPhotoUrl: String? = null,
        val title: String? = null,
        val startsAt: String,
        val timeZone: String? = null,
        val venueName: String? = null,
        val formatName: String? = null,
        val capacity: Int? = null,
        val goingCount: Int? = null,
        val spotsLeft: Int? = null,
        val status: String? = null,
    )
}
