/*
 * Converts java.time.Instant to and from an ISO-8601 string, so kotlinx.serialization can read and
 * write Instant values.
 */
package com.tellarex.core.json

import java.time.Instant

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object InstantIsoSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.time.Instant", PrimitiveKind.STRING)

    /**
     * Instant.toString always writes UTC with a trailing Z.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())

    /**
     * A malformed string makes Instant.parse throw DateTimeParseException, which escapes decoding.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
