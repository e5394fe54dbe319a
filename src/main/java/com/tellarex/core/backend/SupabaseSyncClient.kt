package com.tellarex.core.backend

import com.tellarex.engine.PersonID
import java.net.URLEncoder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class SupabaseSyncClient(
    private val http: SupabaseHttp,
) : OnePadelCircleSeriesClient, OnePadelPushDeviceClient {

    private companion object {
        /**
         * Empty JSON object used as the body for RPCs without parameters.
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
        // The snapshot is sent first and the record second. If the record call fails with anything
        // other than FeatureNotDeployed, the error propagates after the snapshot has already been
        // replaced.
        http.rpc("replace_tournament_snapshot", backendJson.encodeToString(snapshot))
        try {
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
        http.requireConfigured()
        val user = RemoteUser(userId, phone, name, photoUrl)
        http.postRows("users", backendJson.encodeToString(listOf(user)), true)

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
                // The RPC returns a JSON string literal, so it is decoded as String rather than
                // used raw.
                backendJson.decodeFromString<String>(response)
            } catch (error: IllegalArgumentException) {
                throw AuthServiceError.InvalidResponse
            }
        // The server may return an id different from personId. Callers must use the returned
        // canonical id. A response that canonicalUuid rejects becomes InvalidResponse.
        val id = canonicalUuid(canonical) ?: throw AuthServiceError.InvalidResponse
        return PersonID(id)
    }

    /** Un solo perfil por id (`limit=1`). */
    suspend fun fetchProfile(userId: String): RemoteUser? {
        http.requireConfigured()
        // userId is URL-encoded so characters like & or = cannot alter the query.
        val path = "users?id=eq.${URLEncoder.encode(userId, "UTF-8")}&select=*&limit=1"
        val raw = http.get(path)
        val rows =
            try {
                backendJson.decodeFromString<List<RemoteUser>>(raw)
            } catch (error: IllegalArgumentException) {
                throw AuthServiceError.InvalidResponse
            }
        // Returns null when no row matches.
        return rows.firstOrNull()
    }

}
