package com.tellarex.core.series

/** Wraps [fetchFollowedFeeds] in a [Result] for the agenda fetch. */
internal suspend fun ConvocatoriasStore.fetchFollowedFeedsResult(): Result<ConvocatoriasStore.FollowedFeeds> =
    runCatchingSuspend { fetchFollowedFeeds() }
