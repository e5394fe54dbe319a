/*
 * Stores one JSON snapshot of agenda data per user in a directory and reads it back. Loading,
 * saving and clearing all synchronize on one shared lock. Saving writes a temporary file and
 * renames it over the target. Loading deletes any file that fails to decode or that holds another
 * user's id.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.OnePadelLog
import com.tellarex.core.backend.RemoteMyNameConflict
import com.tellarex.core.backend.RemoteSeriesFollow
import com.tellarex.core.backend.RemoteTournamentSeries
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

class OnePadelAgendaCache(private val directory: File) {
    private val lock = Any()

    fun load(userId: String): Snapshot? = synchronized(lock) {
        val file = file(userId)
        if (!file.isFile) return@synchronized null
        val snapshot = runCatching { json.decodeFromString<Snapshot>(file.readText()) }.getOrNull()
        // A mismatch can happen because file names replace slashes: ids "a/b" and "a_b" both map
        // to agenda-a_b.json.
        if (snapshot == null || snapshot.userId != userId) {
            file.delete()
            return@synchronized null
        }
        snapshot
    }

    fun save(snapshot: Snapshot) {
        synchronized(lock) {
            try {
                directory.mkdirs()
                val file = file(snapshot.userId)
                val temporary = File(directory, "${file.name}.tmp")
                temporary.writeText(json.encodeToString(snapshot))
                // Write to a temporary file first; if the rename fails, replace the old file explicitly.
                if (!temporary.renameTo(file)) {
                    file.delete()
                    temporary.renameTo(file)
                }
            } catch (e: Exception) {
                OnePadelLog.warning("agenda", "No se pudo guardar la agenda: ${e::class.simpleName}")
            }
        }
    }

    fun removeAll() {
        // Deletes every user's snapshot along with the directory itself; save recreates the
        // directory through mkdirs.
        synchronized(lock) { directory.deleteRecursively() }
    }

    /**
     * Defaults let JSON that lacks a field still decode, giving empty collections and false.
     */
    @Serializable
    data class Snapshot(
        val userId: String,
        val savedAtEpochMillis: Long,
        val mySeries: List<RemoteTournamentSeries> = emptyList(),
        val organized: List<OrganizedConvocatoria> = emptyList(),
        val joined: List<JoinedConvocatoria> = emptyList(),
        val manual: List<ManualConvocatoria> = emptyList(),
        val invited: List<InvitedConvocatoria> = emptyList(),
        val followed: List<FollowedConvocatoria> = emptyList(),
        val followedSeriesInfo: Map<String, FollowedSeriesInfo> = emptyMap(),
        val myFollows: List<RemoteSeriesFollow> = emptyList(),
        val followFeedUnavailable: Boolean = false,
        val myNameConflicts: List<RemoteMyNameConflict> = emptyList(),
        val facesPreview: Map<String, List<ConvocatoriaFace>> = emptyMap(),
        val organizersPreview: Map<String, ConvocatoriaFace> = emptyMap(),
    )

    /**
     * Replacing both separator characters keeps the id from naming a subdirectory.
     */
    private fun file(userId: String) = File(directory, "agenda-${userId.replace('/', '_').replace('\\', '_')}.json")

    private companion object {
        /**
         * Unknown keys in stored JSON are skipped, and default values are still written, so every
         * field appears in the file.
         */
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
