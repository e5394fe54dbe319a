package com.tellarex.app.platform.wear

/**
 * The phone end of the watch link. Carries opaque byte payloads; this interface never
 * interprets them.
 */
interface WearDataLayer {

    /** Stage the snapshot bytes for the watch. */
    suspend fun putSnapshot(bytes: ByteArray)

    /** Send ack bytes to one watch node. */
    suspend fun sendAck(nodeId: String, bytes: ByteArray)

    /** Whether the watch link is available. */
    suspend fun isAvailable(): Boolean
}
