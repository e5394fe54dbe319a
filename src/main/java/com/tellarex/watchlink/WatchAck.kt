/*
 * Builds the acknowledgement returned for a watch command, echoing its commandID and a revision.
 * The companion factories leave protocolVersion at its default of 1.
 */
package com.tellarex.watchlink

import kotlinx.serialization.Serializable

/** Wire acknowledgement for a watch command. */
@Serializable
data class WatchAck(
    val protocolVersion: Int = 1,
    val commandID: String,
    val accepted: Boolean,
    val reasonCode: WatchAckReason? = null,
    val reason: String? = null,
    val revision: Int,
) {
    companion object {
        /**
         * Acceptance leaves reasonCode and reason null.
         */
        fun accept(commandID: String, revision: Int) =
            WatchAck(commandID = commandID, accepted = true, revision = revision)

        /**
         * Rejection always carries a code, while the free-text reason stays optional.
         */
        fun reject(commandID: String, code: WatchAckReason, reason: String? = null, revision: Int) =
            WatchAck(commandID = commandID, accepted = false, reasonCode = code, reason = reason, revision = revision)
    }
}
