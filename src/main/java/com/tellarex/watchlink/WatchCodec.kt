package com.tellarex.watchlink

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** JSON codec with payload size budgets. */
object WatchCodec {
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        // Needed so protocolVersion is always written, since decodeVersioned treats a missing
        // protocolVersion as Malformed.
        encodeDefaults = true
        // An unknown enum string, such as a newer WatchAckReason, decodes to the property's
        // default instead of failing.
        coerceInputValues = true
    }

    /** Snapshot encode; shrinks recents then roster while over [budgetBytes]. */
    fun encodeSnapshot(message: WatchSnapshotMessage, budgetBytes: Int = WatchDataLayer.PAYLOAD_BUDGET_BYTES): ByteArray {
        var current = encode(WatchSnapshotMessage.serializer(), message)
        var m = message
        // Drops recentResults first, then roster. Nothing else is dropped, so the result can still
        // exceed budgetBytes.
        if (current.size > budgetBytes && m.recentResults != null) {
            m = m.copy(recentResults = null); current = encode(WatchSnapshotMessage.serializer(), m)
        }
        if (current.size > budgetBytes && m.roster != null) {
            m = m.copy(roster = null); current = encode(WatchSnapshotMessage.serializer(), m)
        }
        return current
    }

    fun encodeCommand(envelope: WatchCommandEnvelope): ByteArray =
        encode(WatchCommandEnvelope.serializer(), envelope)

    fun encodeAck(ack: WatchAck): ByteArray = encode(WatchAck.serializer(), ack)

    /** Decode with version detection; malformed never throws. */
    fun decodeSnapshot(bytes: ByteArray): WatchDecoded<WatchSnapshotMessage> =
        decodeVersioned(bytes, WatchSnapshotMessage.serializer())

    fun decodeCommand(bytes: ByteArray): WatchDecoded<WatchCommandEnvelope> =
        decodeVersioned(bytes, WatchCommandEnvelope.serializer())

    // --- workout ---

    /** Encode a [WatchWorkoutSummary] within [budgetBytes] by halving the
     *  in-order heart-rate array until it fits, down to one sample.
     *  Non-HR fields are never touched. */
    fun encodeWorkout(summary: WatchWorkoutSummary, budgetBytes: Int = WatchDataLayer.PAYLOAD_BUDGET_BYTES): ByteArray {
        var m = summary.copy(heartRate = WatchHeartRateSample.fit(summary.heartRate))
        var current = encode(WatchWorkoutSummary.serializer(), m)
        // Stops at one sample, so the result can still exceed budgetBytes.
        while (current.size > budgetBytes && m.heartRate.size > 1) {
            m = m.copy(heartRate = WatchHeartRateSample.halve(m.heartRate))
            current = encode(WatchWorkoutSummary.serializer(), m)
        }
        return current
    }

    /** Decode with version detection; malformed never throws. */
    fun decodeWorkout(bytes: ByteArray): WatchDecoded<WatchWorkoutSummary> =
        decodeVersioned(bytes, WatchWorkoutSummary.serializer())

    /** Decode an ACK tolerant of unknown keys; null when malformed. */
    fun decodeAck(bytes: ByteArray): WatchAck? =
        try {
            json.decodeFromString(WatchAck.serializer(), bytes.decodeToString())
        } catch (e: IllegalArgumentException) {
            null
        }

    private fun <T> encode(serializer: KSerializer<T>, value: T): ByteArray =
        json.encodeToString(serializer, value).encodeToByteArray()

    /** Known version -> decode (unknown keys ignored); unknown version ->
     *  OtherVersion (commandID best-effort); anything unparseable -> Malformed. */
    private fun <T> decodeVersioned(
        bytes: ByteArray,
        serializer: KSerializer<T>,
    ): WatchDecoded<T> = try {
        val element = json.parseToJsonElement(bytes.decodeToString())
        val obj = element as? JsonObject
        // A non-object root, or a protocolVersion that is missing, null or not an integer, gives
        // Malformed.
        val version = obj?.get("protocolVersion")?.jsonPrimitive?.intOrNull
            ?: return WatchDecoded.Malformed
        if (version == WatchProtocol.VERSION) {
            WatchDecoded.Ok(json.decodeFromJsonElement(serializer, element))
        } else {
            // A missing or null commandID gives null, but an array or object throws here and the
            // whole message becomes Malformed.
            WatchDecoded.OtherVersion(version, obj?.get("commandID")?.jsonPrimitive?.contentOrNull)
        }
    } catch (e: IllegalArgumentException) {
        WatchDecoded.Malformed
    }
}
