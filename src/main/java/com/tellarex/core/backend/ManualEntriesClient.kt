package com.tellarex.core.backend

/**
 * listMine declares AuthServiceError.InvalidResponse for Java callers; leave declares nothing.
 */
public interface ManualEntriesClient {

    /** Returns the current caller's manual entries. */
    @Throws(AuthServiceError.InvalidResponse::class)
    public suspend fun listMine(): List<RemoteMyManualEntry>

    /** Leaves the given occurrence. */
    public suspend fun leave(occurrenceId: String)
}
