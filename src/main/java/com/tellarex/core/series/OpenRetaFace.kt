package com.tellarex.core.series

import com.tellarex.core.backend.RemoteOpenOccurrenceFace
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.backend.urlOrNull

/** A slot's fill on the event card: the face of whoever holds it. A `hidden` slot keeps no
 * identity — name, photo, avatar and person id are dropped. */
data class OpenRetaFace(
    val id: Int,
    val face: ConvocatoriaFace,
    /** The face's identity is withheld for this slot. */
    val hidden: Boolean,
) {
    companion object {
        /**
         * The id repeats the slot number. isMe is kept even when the slot is hidden, so a hidden
         * slot can still be marked as the current user's.
         */
        fun of(row: RemoteOpenOccurrenceFace) = OpenRetaFace(
            id = row.slot,
            hidden = row.hidden,
            face = ConvocatoriaFace(
                id = row.slot,
                firstName = if (row.hidden) null else row.firstName,
                photoUrl = if (row.hidden) null else row.photoUrl.urlOrNull(),
                isMe = row.isMe,
                avatarKey = if (row.hidden) null else row.avatarKey,
                personId = if (row.hidden) null else row.personId.canonicalUuid(),
                // Only a visible manual (no-account) player counts as a sample identity.
                isManualWithoutAccount = !row.hidden && (row.manualWithoutAccount ?: false),
            ),
        )
    }
}
