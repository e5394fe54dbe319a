/*
 * Wraps a Supabase sync client as a callable suspend function that returns its hosted tournament
 * records.
 */
package com.tellarex.app

import com.tellarex.core.backend.SupabaseCloudSyncClient
import com.tellarex.core.model.TournamentRecord

/**
 * Fetches hosted records through [SupabaseCloudSyncClient.fetchHostedRecords].
 */
private class HostedRecordsFetcher(
    private val receiver: SupabaseCloudSyncClient,
) : suspend () -> List<TournamentRecord> {
    /**
     * Each call delegates straight to the client; this class keeps no cached result.
     */
    override suspend fun invoke(): List<TournamentRecord> = receiver.fetchHostedRecords()
}
