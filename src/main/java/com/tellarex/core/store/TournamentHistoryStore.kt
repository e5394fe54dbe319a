/*
 * Keeps up to 100 tournament records in a state flow backed by one encoded document, which is read
 * at construction and rewritten after each change. Mutating methods are synchronized, and restore
 * merges a remote list by keeping the higher source revision per id.
 */
package com.tellarex.core.store

import com.tellarex.core.json.SwiftJson
import com.tellarex.core.model.TournamentRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Local tournament-history store with revision-aware restore. */
class TournamentHistoryStore(
    private val documents: DocumentStore,
) {
    private val _records = MutableStateFlow(loadFromDisk())
    val records: StateFlow<List<TournamentRecord>> = _records.asStateFlow()

    var onSave: ((TournamentRecord) -> Unit)? = null

    @Synchronized
    fun save(record: TournamentRecord) {
        // The newest record goes first, and records past MAX_RECORDS fall off the end.
        _records.value = (listOf(record) + _records.value).take(MAX_RECORDS)
        persistToDisk()
        onSave?.invoke(record)
    }

    @Synchronized
    fun upsert(record: TournamentRecord) {
        val index = _records.value.indexOfFirst { it.id == record.id }
        if (index < 0) {
            // save persists and fires onSave itself, hence the early return.
            save(record)
            return
        }
        val mutable = _records.value.toMutableList()
        mutable[index] = record
        _records.value = mutable
        persistToDisk()
        onSave?.invoke(record)
    }

    @Synchronized
    fun delete(id: String) {
        _records.value = _records.value.filterNot { it.id == id }
        persistToDisk()
    }

    @Synchronized
    fun restore(remote: List<TournamentRecord>): List<TournamentRecord> {
        // Duplicate ids collapse to their highest revision, and ties keep the earlier entry.
        val localById = _records.value.groupingBy { it.id }.reduce { _, accumulator, element ->
            if (accumulator.sourceRevision >= element.sourceRevision) accumulator else element
        }
        val remoteById = remote.groupingBy { it.id }.reduce { _, accumulator, element ->
            if (accumulator.sourceRevision >= element.sourceRevision) accumulator else element
        }
        // Returns the local records that the remote lacks or holds at a lower revision, e.g. local
        // 3 against remote 2.
        val preserveLocalOnly = _records.value.filter { local ->
            val remoteCopy = remoteById[local.id] ?: return@filter true
            local.sourceRevision > remoteCopy.sourceRevision
        }

        val mergedById = LinkedHashMap<String, TournamentRecord>()
        localById.forEach { (id, record) -> mergedById[id] = record }
        remoteById.forEach { (id, record) ->
            val existing = mergedById[id]
            // Remote replaces only at a strictly higher revision, so ties keep the local copy, and
            // new ids compare against Int.MIN_VALUE.
            if ((existing?.sourceRevision ?: Int.MIN_VALUE) < record.sourceRevision) {
                mergedById[id] = record
            }
        }

        // Sorted by date descending, then trimmed to MAX_RECORDS.
        _records.value = mergedById.values.sortedByDescending { it.dateEpochMillis }.take(MAX_RECORDS)
        persistToDisk()
        return preserveLocalOnly
    }

    @Synchronized
    fun removeAll() {
        _records.value = emptyList()
        // Deletes the document rather than writing an empty list.
        documents.delete(KEY)
    }

    private fun loadFromDisk(): List<TournamentRecord> {
        val raw = documents.read(KEY) ?: return emptyList()
        // Undecodable data starts the store empty.
        return runCatching { SwiftJson.decodeRecords(raw) }.getOrNull() ?: emptyList()
    }

    private fun persistToDisk() {
        // An encoding failure skips the write, leaving the older document in the store.
        val encoded = runCatching { SwiftJson.encodeRecords(_records.value) }.getOrNull() ?: return
        documents.write(KEY, encoded)
    }

    companion object {
        const val KEY = "tournament_history.json"
        const val MAX_RECORDS = 100
    }
}
