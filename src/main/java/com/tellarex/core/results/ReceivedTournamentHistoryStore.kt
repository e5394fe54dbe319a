/*
 * Persists received tournament history for many accounts in one JSON document under KEY, shaped as
 * an "accounts" object that maps each account ID to an array of entries. entries, merge and
 * replace each decode the whole document through readEnvelope. merge and replace then rewrite the
 * whole document with only one account's list changed, so other accounts are carried over
 * unchanged. Every list passes through deduplicated, leaving one entry per record id ordered
 * newest first. Store and decode failures surface as ReceivedHistoryStoreException with a reason.
 */
package com.tellarex.core.results

import com.tellarex.core.json.SwiftJson
import com.tellarex.core.store.DocumentStore

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Stores received tournament history entries in one JSON document, keyed by account. */
class ReceivedTournamentHistoryStore(private val documents: DocumentStore) {

    /**
     * An account missing from the document yields an empty list, and the stored list is
     * deduplicated again before it is returned.
     */
    fun entries(accountID: String): List<ReceivedTournamentHistoryEntry> =
        deduplicated(readEnvelope()[accountID].orEmpty())

    fun merge(entries: List<ReceivedTournamentHistoryEntry>, accountID: String) {
        val envelope = readEnvelope().toMutableMap()
        // Stored entries come before incoming ones, so a same-id incoming entry wins only at a
        // higher revision, or at an equal revision when both carry a guest claim. Example: stored
        // revision 3 against incoming revision 3 without claims keeps the stored one, while
        // incoming revision 4 replaces it.
        envelope[accountID] = deduplicated(envelope[accountID].orEmpty() + entries)
        write(envelope)
    }

    fun replace(entries: List<ReceivedTournamentHistoryEntry>, accountID: String) {
        val envelope = readEnvelope().toMutableMap()
        // The account's previous entries are discarded entirely rather than combined.
        envelope[accountID] = deduplicated(entries)
        write(envelope)
    }

    fun removeAll() {
        // runCatching discards any delete failure, so unlike reads and writes this never throws.
        runCatching { documents.delete(KEY) }
    }

    private fun readEnvelope(): Map<String, List<ReceivedTournamentHistoryEntry>> {
        val text = try {
            documents.read(KEY)
        } catch (error: Exception) {
            throw ReceivedHistoryStoreException(ReceivedHistoryStoreException.Reason.READ_FAILED, error)
        } ?: return emptyMap()
        return try {
            val root = SwiftJson.format.parseToJsonElement(text).jsonObject
            // getValue, jsonObject and jsonArray throw on a missing key or the wrong shape. Any
            // such error, including one from a single entry, becomes DECODE_FAILED for the whole
            // read.
            root.getValue("accounts").jsonObject.mapValues { (_, entries) ->
                entries.jsonArray.map { entryFromJson(it) }
            }
        } catch (error: Exception) {
            throw ReceivedHistoryStoreException(ReceivedHistoryStoreException.Reason.DECODE_FAILED, error)
        }
    }

    private fun write(envelope: Map<String, List<ReceivedTournamentHistoryEntry>>) {
        val json = buildJsonObject {
            put("accounts", buildJsonObject {
                envelope.forEach { (accountID, entries) ->
                    put(accountID, JsonArray(entries.map { entryToJson(it) }))
                }
            })
        }
        try {
            documents.write(KEY, json.toString())
        } catch (error: Exception) {
            throw ReceivedHistoryStoreException(ReceivedHistoryStoreException.Reason.WRITE_FAILED, error)
        }
    }

    companion object {
        const val KEY = "received_tournament_history.json"

        /**
         * Keeps one entry per record id: a higher source revision wins, and at an equal
         * revision a guest-claimed entry replaces an earlier guest-claimed one.
         */
        fun deduplicated(entries: List<ReceivedTournamentHistoryEntry>): List<ReceivedTournamentHistoryEntry> {
            val byID = linkedMapOf<String, ReceivedTournamentHistoryEntry>()
            for (entry in entries) {
                val existing = byID[entry.record.id]
                // A lower revision never replaces. Example: stored revision 2 with no claim
                // against a later revision 2 with a claim keeps the stored entry.
                if (existing == null ||
                    entry.record.sourceRevision > existing.record.sourceRevision ||
                    (entry.guestClaim != null && existing.guestClaim != null &&
                        entry.record.sourceRevision == existing.record.sourceRevision)
                ) {
                    byID[entry.record.id] = entry
                }
            }
            // Entries with the same date fall back to ascending record id.
            return byID.values.sortedWith(newestFirst<ReceivedTournamentHistoryEntry> { it.record })
        }

        private fun entryToJson(entry: ReceivedTournamentHistoryEntry): JsonObject = buildJsonObject {
            put("record", SwiftJson.recordToJson(entry.record))
            put("unavailableMetadata", JsonArray(entry.unavailableMetadata.map { JsonPrimitive(it.rawValue) }))
            entry.guestClaim?.let { origin ->
                put("guestClaim", buildJsonObject {
                    put("shareToken", SwiftJson.uuidToJson(origin.shareToken))
                    put("playerName", origin.playerName)
                    // A null expiry is omitted, and present reads an absent key and an explicit
                    // JSON null alike.
                    origin.linkExpiresAtEpochMillis?.let { put("linkExpiresAt", SwiftJson.dateToJson(it)) }
                })
            }
        }

        private fun entryFromJson(element: JsonElement): ReceivedTournamentHistoryEntry {
            val obj = element.jsonObject
            val record = SwiftJson.recordFromJson(obj.getValue("record"))
            val unavailable = obj.getValue("unavailableMetadata").jsonArray.map {
                // An unrecognised raw value makes requireNotNull throw, which fails decoding.
                requireNotNull(UnavailableMetadata.fromRawValue(it.jsonPrimitive.content))
            }.toSet()
            val guestClaim = present(obj, "guestClaim")?.jsonObject?.let { g ->
                GuestClaimOrigin(
                    shareToken = SwiftJson.uuidFromJson(g.getValue("shareToken")),
                    playerName = g.getValue("playerName").jsonPrimitive.let { prim ->
                        require(prim.isString); prim.content
                    },
                    linkExpiresAtEpochMillis = present(g, "linkExpiresAt")?.let(SwiftJson::dateFromJson),
                )
            }
            return ReceivedTournamentHistoryEntry(record = record, unavailableMetadata = unavailable, guestClaim = guestClaim)
        }

        private fun present(obj: JsonObject, key: String): JsonElement? =
            obj[key]?.takeIf { it !is JsonNull }
    }
}
