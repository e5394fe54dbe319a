/*
 * Receives Wear OS messages and DataLayer changes from the watch and routes them into the app.
 * Clock pings are answered here with a pong that carries the probe id and its receive time.
 * Command messages go to the container's wear handler, and data changes go to the optional workout
 * receiver. Each path blocks the callback in runBlocking, capped at 10 seconds by
 * withTimeoutOrNull, so a stuck handler is given up on rather than waited on forever.
 */
package com.tellarex.app.platform.wear

import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.tellarex.app.OnePadelApplication
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.watchlink.LiveClockPing
import com.tellarex.watchlink.WatchCodec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

class OnePadelWearListenerService : WearableListenerService() {

    override fun onMessageReceived(event: MessageEvent) {
        // Clock-sync probe: answered directly with a pong.
        if (event.path == "/onepadel/clock-ping") {
            answerClockPing(event)
            return
        }

        if (event.path != "/onepadel/command") return

        val wear = (application as OnePadelApplication).container.wear
        runBlocking {
            withTimeoutOrNull(10_000) {
                // When the 10 seconds run out, withTimeoutOrNull returns null and the command is
                // dropped without a retry.
                wear.onCommand(event.data, event.sourceNodeId)
            }
        }
    }

    private fun answerClockPing(event: MessageEvent) {
        // Receive time is taken before decoding the probe.
        val recvAt = System.currentTimeMillis()
        // kotlinx.serialization's SerializationException extends IllegalArgumentException, so
        // decode failures land in this catch.
        val ping = try {
            WatchCodec.json.decodeFromString<LiveClockPing.Ping>(event.data.decodeToString())
        } catch (e: IllegalArgumentException) {
            return // malformed probe: drop it
        }
        val pong = WatchCodec.json.encodeToString(
            LiveClockPing.Pong(ping.id, recvAt),
        ).encodeToByteArray()

        runBlocking {
            withTimeoutOrNull(10_000) {
                try {
                    Wearable.getMessageClient(this@OnePadelWearListenerService)
                        .sendMessage(event.sourceNodeId, "/onepadel/clock-pong", pong)
                        .await()
                } catch (e: CancellationException) {
                    // Cancellation, including the one raised by the timeout, is rethrown so it is
                    // not logged as a send failure.
                    throw e
                } catch (e: Exception) {
                    // Best-effort: log the failure and carry on.
                    OnePadelLog.warning("watch", "clock pong failed: $e")
                }
            }
        }
    }

    // Workout results from the watch arrive as DataLayer changes.
    override fun onDataChanged(events: DataEventBuffer) {
        // If the container has no workout receiver, the data events are ignored.
        val receiver = (application as OnePadelApplication).container.watchWorkoutReceiver ?: return
        val items = receiver.items(events)
        if (items.isEmpty()) return
        runBlocking {
            withTimeoutOrNull(10_000) {
                receiver.handle(items)
            }
        }
    }
}
