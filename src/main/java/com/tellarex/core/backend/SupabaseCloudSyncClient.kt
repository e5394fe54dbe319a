package com.tellarex.core.backend

import com.tellarex.core.json.SwiftJson
import com.tellarex.core.model.TournamentRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adapter that plugs the Supabase backend into the app's snapshot-based [CloudSyncClient] contract
 * (upload a whole local `TournamentRecord`, read remote copies back). This is just upload,
 * download, and avatar sync.
 *
 * Avatars are uploaded as the full-size picture together with a small thumbnail rendered by
 * [thumbnail].
 */
public class SupabaseCloudSyncClient(
    private val sync: SupabaseSyncClient,
    /**
     * Renders the avatar thumbnail. Returns null when no thumbnail can be made; the full-size
     * upload still proceeds.
     */
    private val thumbnail: (ByteArray) -> ByteArray? = { null },
) : CloudSyncClient<TournamentRecord> {
    override suspend fun uploadTournament(record: TournamentRecord, userId: String) {
        // The record is sent twice: as a mapped snapshot and as SwiftJson, the format that decoded
        // reads back.
        sync.uploadTournament(SupabaseMapper.snapshot(record, userId), SwiftJson.encodeRecord(record))
    }

    override suspend fun fetchTournaments(userId: String): List<TournamentRecord> {
        // Only the adapting moves to Dispatchers.Default; this fetch stays on the caller's
        // context.
        val results = sync.fetchResultHistory()
        // Adapting the remote results is CPU work, keep it off the caller's thread.
        return withContext(Dispatchers.Default) { results.mapNotNull { result -> adapted(result) } }
    }

    override suspend fun uploadProfile(profile: ProfileUpload, userId: String) =
        sync.uploadProfile(profile.personId, profile.name, profile.phone, profile.photoUrl, userId)

    override suspend fun fetchProfile(userId: String) = sync.fetchProfile(userId)

    override suspend fun uploadAvatar(data: ByteArray, userId: String, contentType: String): String {
        // Thumbnail first (CPU work off the main thread), then hand both to the network client.
        val small = withContext(Dispatchers.Default) { thumbnail(data) }
        // small is null when no thumbnail could be made, and the full-size picture is still sent.
        return sync.uploadAvatar(data, userId, contentType, small)
    }

    override suspend fun deleteAvatar(userId: String) {
        sync.deleteAvatar(userId)
    }

    public suspend fun fetchHostedRecords(): List<TournamentRecord> {
        val rows = sync.fetchHostedRecords()
        // Decoding the stored copies is CPU work, keep it off the caller's thread.
        return withContext(Dispatchers.Default) { rows.mapNotNull { row -> decoded(row) } }
    }

    /** Converts a remote result into a record, or null (logged) when it can't be read. */
    internal fun adapted(result: OccurrenceTournamentResult): TournamentRecord? =
        try {
            RemoteTournamentResultAdapter.record(result)
        } catch (cause: Exception) {
            // The log label prefers the adapter's own failure reason and falls back to the
            // exception's class name for any other error.
            val failure = (cause as? RemoteTournamentResultAdapter.AdapterError)?.failure
                ?: cause::class.simpleName
            OnePadelLog.warning("SupabaseSync", "Resultado remoto ilegible ($failure): ${result.tournament.id}")
            // Returning null lets mapNotNull skip this result, so one unreadable result never
            // fails the whole fetch.
            null
        }

    /** Decodes a hosted copy, or null (logged) when it can't be read. */
    internal fun decoded(row: HostedRecordRow): TournamentRecord? =
        try {
            SwiftJson.decodeRecord(row.record)
        } catch (_: Exception) {
            OnePadelLog.warning("SupabaseSync", "Copia ilegible de la reta ${row.tournamentId}")
            // Same rule as adapted: an unreadable copy is dropped and fetchHostedRecords still
            // returns the rest.
            null
        }
}
