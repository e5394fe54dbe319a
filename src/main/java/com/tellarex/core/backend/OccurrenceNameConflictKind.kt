package com.tellarex.core.backend

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * What a same-name conflict is made of: a manual entry next to accounts, or accounts alone.
 */
enum class OccurrenceNameConflictKind(val rawValue: String) {
    MANUAL("manual"),
    ACCOUNTS("accounts"),
}

/** Reads the kind by its rawValue; any value other than `manual` reads as [OccurrenceNameConflictKind.ACCOUNTS]. */
object OccurrenceNameConflictKindSerializer : KSerializer<OccurrenceNameConflictKind> {
    override val descriptor = PrimitiveSerialDescriptor("OccurrenceNameConflictKind", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: OccurrenceNameConflictKind) = encoder.encodeString(value.rawValue)

    override fun deserialize(decoder: Decoder): OccurrenceNameConflictKind =
        if (decoder.decodeString() == OccurrenceNameConflictKind.MANUAL.rawValue) OccurrenceNameConflictKind.MANUAL
        else OccurrenceNameConflictKind.ACCOUNTS
}
