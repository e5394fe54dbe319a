package com.tellarex.core.series

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetch faces + organizer in parallel: the organizer loads asynchronously
 * while the faces for the route's share token are fetched.
 */
internal suspend fun ConvocatoriaDetailStore.loadOccurrenceFaces() =
    coroutineScope {
        // Started before loadFaces so both requests overlap; coroutineScope cancels this load if
        // loadFaces throws.
        val organizer = async { loadOrganizer() }
        val faces = loadFaces(route.shareToken)
        faces to organizer.await()
    }
