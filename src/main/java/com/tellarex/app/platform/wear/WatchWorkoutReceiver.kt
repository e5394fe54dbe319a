package com.tellarex.app.platform.wear

import android.content.Context
import android.net.Uri
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.Wearable
import com.tellarex.app.platform.health.WatchWorkoutInbox
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.watchlink.WatchCodec
import com.tellarex.watchlink.WatchDecoded
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The phone end of the watch pairing: reads the watch's workout summaries from the Wearable Data
 * Layer and hands them to the [WatchWorkoutInbox].
 *
 * Two paths feed it: [items] reduces a changed-event buffer to workout items, and
 * [collectPending] drains whatever workout items are already stored in the Data Layer.
 *
 * Fail-open: calls into Play Services are guarded — a failed read yields no items and a failed
 * delete is only logged.
 */
class WatchWorkoutReceiver private constructor(
    context: Context,
    private val inbox: WatchWorkoutInbox,
) {

    private val data = Wearable.getDataClient(context.applicationContext)

    /**
     * Reduce a changed-event buffer to its workout items: only `TYPE_CHANGED` events whose path
     * lies under the workout prefix. The buffer is not released here.
     */
    fun items(events: DataEventBuffer): List<Item> =
        events
            .filter { it.type == DataEvent.TYPE_CHANGED && isWorkout(it.dataItem.uri) }
            .map { Item(uri = it.dataItem.uri, bytes = it.dataItem.data) }

    /**
     * Drain every stored workout item and hand it to [handle]. A failed read is treated as no
     * items.
     */
    fun collectPending(scope: CoroutineScope) {
        scope.launch {
            val items = try {
                // The "*" host matches items from every connected node, not only the local one.
                val buffer = data.getDataItems(
                    Uri.parse("wear://*/onepadel/workout"),
                    DataClient.FILTER_PREFIX,
                ).await()
                try {
                    buffer.filter { isWorkout(it.uri) }.map { Item(it.uri, it.data) }
                } finally {
                    // Released in finally so the buffer is freed even when filtering or copying an
                    // item throws.
                    buffer.release()
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the generic catch
                // below and turned into an empty list.
                throw cancelled
            } catch (_: Exception) {
                emptyList()
            }
            handle(items)
        }
    }

    /**
     * Decode each item: a valid workout goes to the inbox and its item is deleted, another
     * protocol version is left in place, and a malformed or empty item is deleted.
     */
    suspend fun handle(items: List<Item>) {
        for (item in items) {
            val bytes = item.bytes
            // An item with no data bytes is handled as malformed, so it is deleted.
            val decoded = if (bytes == null) WatchDecoded.Malformed else WatchCodec.decodeWorkout(bytes)
            when (decoded) {
                is WatchDecoded.Ok -> {
                    inbox.receive(decoded.value)
                    // Deleted only after the inbox accepts it, so if receive throws, the item
                    // stays stored and a later collectPending reads it again.
                    delete(item.uri)
                }
                is WatchDecoded.OtherVersion ->
                    // Left in place: the item is not deleted.
                    OnePadelLog.warning(LOG, "workout of protocol ${decoded.remoteVersion} kept")
                WatchDecoded.Malformed -> {
                    OnePadelLog.warning(LOG, "malformed workout dropped")
                    delete(item.uri)
                }
            }
        }
    }

    private suspend fun delete(uri: Uri) {
        try {
            data.deleteDataItems(uri).await()
        } catch (cancelled: CancellationException) {
            // Rethrown so a cancelled caller stops instead of logging the cancellation as a failed
            // delete.
            throw cancelled
        } catch (exception: Exception) {
            // A failed delete is only logged.
            OnePadelLog.warning(LOG, "workout item not deleted: $exception")
        }
    }

    /**
     * The trailing slash excludes the bare prefix path and sibling paths such as
     * "/onepadel/workouts", which the prefix filter would still match.
     */
    private fun isWorkout(uri: Uri) = uri.path?.startsWith("/onepadel/workout/") == true

    /** The buffer-free shape [items] and [collectPending] reduce to before decoding. */
    data class Item(val uri: Uri, val bytes: ByteArray?)

    companion object {
        private const val LOG = "watch"

        /** Null under Robolectric or without Play Services. */
        fun createOrNull(context: Context, inbox: WatchWorkoutInbox): WatchWorkoutReceiver? {
            // Returns before Play Services is queried when running under Robolectric.
            if (Build.FINGERPRINT == "robolectric") return null
            val application = context.applicationContext
            val availability = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(application)
            if (availability != ConnectionResult.SUCCESS) return null
            return WatchWorkoutReceiver(application, inbox)
        }
    }
}
