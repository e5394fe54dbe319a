/*
 * Sends live-match follow and stop commands to paired watches as Wear messages, and publishes
 * upcoming matches as an urgent replicated data item. Follow and stop first ask the capability
 * client for reachable nodes that advertise the watch capability, then message each one. They
 * report true if at least one delivery finished in time. Every Play services call is bounded by a
 * five-second timeout and turns failures into false or an empty set, while coroutine cancellation
 * is rethrown. Instances come only from createOrNull, which returns null under Robolectric or
 * without Play services.
 */
package com.tellarex.app.platform.wear

import android.content.Context
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.watchlink.LiveWatchFollow
import com.tellarex.watchlink.LiveWatchUpcoming
import com.tellarex.watchlink.WatchCodec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/** Sends the partido en vivo a seguir a los relojes emparejados por Wear Data Layer. */
class WearLiveFollowSender private constructor(context: Context) {
    private val capabilities = Wearable.getCapabilityClient(context)
    private val messages = Wearable.getMessageClient(context)
    private val data = Wearable.getDataClient(context)

    /**
     * Returns false on timeout or on any lookup error too, because reachableWatches then yields an
     * empty set.
     */
    suspend fun hasReachableWatch(): Boolean = reachableWatches().isNotEmpty()

    suspend fun follow(follow: LiveWatchFollow): Boolean = sendToAll(
        "/onepadel/live-follow",
        WatchCodec.json.encodeToString(LiveWatchFollow.serializer(), follow).encodeToByteArray(),
    )

    /**
     * The payload is empty, so only the path tells this message apart from a follow.
     */
    suspend fun stop(): Boolean = sendToAll("/onepadel/live-follow/stop", ByteArray(0))

    /**
     * Publica las próximas retas en el DataItem replicado (cola offline/urgente si el reloj
     * no está cerca).
     */
    suspend fun publishUpcoming(upcoming: LiveWatchUpcoming): Boolean = try {
        val request = PutDataRequest.create("/onepadel/live-upcoming")
            .setData(
                WatchCodec.json.encodeToString(LiveWatchUpcoming.serializer(), upcoming).encodeToByteArray(),
            )
            .setUrgent()
        // A null from the timeout means the put did not finish in time, which maps to false.
        withTimeoutOrNull(TIMEOUT_MILLIS) {
            data.putDataItem(request).await()
        } != null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        OnePadelLog.warning("wear", "upcoming retas to watch failed: ${e.javaClass.simpleName}")
        false
    }

    private suspend fun reachableWatches(): Set<Node> = try {
        withTimeoutOrNull(TIMEOUT_MILLIS) {
            capabilities
                .getCapability(WATCH_CAPABILITY, CapabilityClient.FILTER_REACHABLE)
                .await()
                .nodes
        }.orEmpty()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptySet()
    }

    private suspend fun sendToAll(path: String, bytes: ByteArray): Boolean {
        var sent = false
        for (node in reachableWatches()) {
            try {
                // Each node gets its own timeout, so with three unresponsive watches one call can
                // take about 15 seconds, plus up to 5 more for the lookup.
                val delivered = withTimeoutOrNull(TIMEOUT_MILLIS) {
                    messages.sendMessage(node.id, path, bytes).await()
                }
                // One success is enough for true, and failures on other nodes are only logged.
                if (delivered != null) sent = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                OnePadelLog.warning("wear", "live follow to watch failed: ${e.javaClass.simpleName}")
            }
        }
        return sent
    }

    companion object {
        const val WATCH_CAPABILITY = "onepadel_watch"

        fun createOrNull(context: Context): WearLiveFollowSender? {
            // Under Robolectric no sender is built, so callers get null there.
            if (Build.FINGERPRINT == "robolectric") return null
            val applicationContext = context.applicationContext
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(applicationContext) != ConnectionResult.SUCCESS
            ) return null
            return WearLiveFollowSender(applicationContext)
        }

        private const val TIMEOUT_MILLIS = 5_000L
    }
}
