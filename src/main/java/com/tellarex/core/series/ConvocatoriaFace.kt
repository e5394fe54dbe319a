package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOccurrenceFace
import com.tellarex.core.backend.RemoteOccurrenceOrganizer
import com.tellarex.core.backend.canonicalUuid
import kotlinx.serialization.Serializable
import java.net.URI
import java.util.Locale

/**
 * Rostro de una persona de la convocatoria: foto ([photoUrl]) o, en su defecto, la inicial
 * derivada de [firstName].
 *
 * El organizador se construye con el índice 0.
 */
@Serializable
data class ConvocatoriaFace(
    val id: Int,
    val firstName: String?,
    val photoUrl: String?,
    val isMe: Boolean,
    /** Plaza en lista de espera. Default false. */
    val isWaitlisted: Boolean = false,
    val avatarKey: String? = null,
    /** Identidad de la persona como UUID canónico; `null` cuando no hay uno válido. */
    val personId: String? = null,
    /** Persona añadida a mano, sin cuenta. Default false. */
    val isManualWithoutAccount: Boolean = false,
) {
    /**
     * String derivada de [firstName] usada como fallback cuando no hay foto. Primer code point
     * en mayúscula para respetar caracteres compuestos y devolver "" cuando no hay nombre.
     */
    val initial: String
        get() {
            // A null, empty or whitespace-only name yields "", so the caller falls back to no
            // initial at all.
            val trimmed = firstName?.trim()?.takeIf { it.isNotEmpty() } ?: return ""
            // Takes a whole code point, so a character outside the BMP stays intact instead of
            // being cut to half a surrogate pair.
            val codePoint = trimmed.codePointAt(0)
            // Locale.ROOT keeps the result independent of device language (Turkish "i" stays "I");
            // the result may be longer than one char, as "ß" becomes "SS".
            return String(Character.toChars(codePoint)).uppercase(Locale.ROOT)
        }

    companion object {
        /**
         * A null waitlist or manual flag from the backend becomes false.
         */
        fun of(remote: RemoteOccurrenceFace): ConvocatoriaFace = ConvocatoriaFace(
            id = remote.slot,
            firstName = remote.firstName,
            photoUrl = remote.photoUrl.safeUrl(),
            isMe = remote.isMe,
            isWaitlisted = remote.isWaitlisted ?: false,
            avatarKey = remote.avatarKey,
            personId = canonicalUuid(remote.personId),
            isManualWithoutAccount = remote.manualWithoutAccount ?: false,
        )

        /**
         * La fila del organizador: `slot` 0, nunca en espera ni manual.
         */
        fun organizer(remote: RemoteOccurrenceOrganizer): ConvocatoriaFace = ConvocatoriaFace(
            id = 0,
            firstName = remote.firstName,
            photoUrl = remote.photoUrl.safeUrl(),
            isMe = remote.isMe ?: false,
            isWaitlisted = false,
            avatarKey = remote.avatarKey,
            personId = canonicalUuid(remote.personId),
            isManualWithoutAccount = false,
        )

        /**
         * Devuelve la cadena si no está vacía y se puede parsear como URI; si no, null.
         */
        private fun String?.safeUrl(): String? {
            // An empty string is treated like null. A malformed value such as "a b" is dropped
            // instead of throwing.
            val candidate = this?.takeIf { it.isNotEmpty() } ?: return null
            return runCatching { URI(candidate) }.fold(
                onSuccess = { candidate },
                onFailure = { null },
            )
        }
    }
}
