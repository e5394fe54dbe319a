package com.tellarex.app.platform.wear

import com.tellarex.core.backend.OnePadelLog
import com.tellarex.core.organizer.OrganizerError
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.watchlink.WatchAck
import com.tellarex.watchlink.WatchAckReason
import com.tellarex.watchlink.WatchCodec
import com.tellarex.watchlink.WatchCommand
import com.tellarex.watchlink.WatchCommandRouter
import com.tellarex.watchlink.WatchDataLayer
import com.tellarex.watchlink.WatchDecoded
import com.tellarex.watchlink.WatchSnapshot
import com.tellarex.watchlink.WatchSnapshotMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach

/**
 * Bridges the organizer session and its paired watch over the Data Layer:
 * publishes revision-stamped snapshots and answers watch commands with acks.
 */
class WearSessionManager(
    private val organizer: OrganizerSession,
    private val dataLayer: WearDataLayer?,
    private val revisions: WatchRevisions,
    /** App-owned context (roster, recent results) sent with each snapshot. */
    private val extras: Flow<WatchExtras>,
    private val language: () -> String,
    errorText: (OrganizerError) -> String,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val router = WatchCommandRouter()
    // The target stamps a fresh snapshot from the current state on each call, not a cached one.
    val target = OrganizerWatchTarget(organizer, { revisions.stamp(content(organizer.state.value)) }, errorText)

    /** Latest extras seen on the flow, used when republishing on demand. */
    private var latestExtras = WatchExtras()

    /** Call once after construction. Publishes whenever the organizer state
     *  or the extras change in content; only the newest pending value is
     *  published, so no overlapping publish piles up. */
    fun start() {
        val link = dataLayer ?: return
        scope.launch {
            // If the link is unavailable at this point, this call never publishes.
            if (!link.isAvailable()) return@launch
            // Extras are recorded before combine, so republish() sees the newest value even when
            // distinctUntilChanged drops the pair. Nothing publishes until both flows have emitted
            // at least once.
            combine(organizer.state, extras.onEach { latestExtras = it }) { state, current -> content(state) to current }
                .distinctUntilChanged { a, b ->
                    WatchSnapshots.contentKey(a.first) == WatchSnapshots.contentKey(b.first) &&
                        a.second == b.second
                }
                .conflate()
                .collect { (snapshot, current) -> publish(link, snapshot, current) }
        }
    }

    /**
     * Decodes a command from the watch, handles it and sends the ack back to
     * the node it came from. A REQUEST_SNAPSHOT command also gets the current
     * snapshot pushed in return.
     */
    suspend fun onCommand(bytes: ByteArray, sourceNodeId: String) {
        val link = dataLayer ?: return
        // Decide within the manager's scope rather than on the caller.
        val ack = scope.async { decide(bytes) }.await() ?: return
        try {
            link.sendAck(sourceNodeId, WatchCodec.encodeAck(ack))
        } catch (error: CancellationException) {
            // Cancellation must propagate so the scope can shut down; any other failure is only
            // logged, and the watch gets no ack for this command.
            throw error
        } catch (error: Exception) {
            OnePadelLog.warning(LOG, "ack ${ack.commandID} failed: $error")
        }
    }

    fun decide(bytes: ByteArray): WatchAck? = when (val decoded = WatchCodec.decodeCommand(bytes)) {
        is WatchDecoded.Malformed -> {
            OnePadelLog.warning(LOG, "malformed command dropped")
            null
        }
        is WatchDecoded.OtherVersion -> {
            // Without a command ID there is nothing to address an ack to, so the command is
            // dropped silently.
            decoded.commandID?.let { id ->
                WatchAck.reject(id, WatchAckReason.INCOMPATIBLE_VERSION, revision = target.snapshot.revision)
            }
        }
        is WatchDecoded.Ok -> {
            // Expire an overdue round before the command is handled.
            organizer.expireRoundIfOverdue()
            val ack = router.handle(decoded.value, target)
            // Runs after the router so the pushed snapshot reflects the command's effect. It
            // bypasses the deduplicating flow and sends even when nothing changed.
            if (decoded.value.command == WatchCommand.REQUEST_SNAPSHOT) republish()
            ack
        }
    }

    // --- Publishing --------------------------------------------------------

    private suspend fun publish(
        link: WearDataLayer,
        content: WatchSnapshot,
        extras: WatchExtras,
    ) {
        val message = WatchSnapshotMessage(
            snapshot = revisions.stamp(content),
            roster = extras.roster,
            recentResults = extras.recentResults,
        )
        val bytes = WatchCodec.encodeSnapshot(message)
        if (bytes.size > WatchDataLayer.PAYLOAD_BUDGET_BYTES) {
            // Oversized snapshots are still sent; this only makes them visible.
            OnePadelLog.warning(LOG, "snapshot over budget: ${bytes.size} bytes")
        }
        try {
            link.putSnapshot(bytes)
        } catch (error: CancellationException) {
            // Rethrown so cancellation is never swallowed; any other failure drops this snapshot
            // until the next change or request.
            throw error
        } catch (error: Exception) {
            OnePadelLog.warning(LOG, "snapshot ${message.snapshot.revision} failed: $error")
        }
    }

    private fun republish() {
        val link = dataLayer ?: return
        // Until the extras flow first emits, this sends the default WatchExtras().
        scope.launch { publish(link, content(organizer.state.value), latestExtras) }
    }

    private fun content(state: OrganizerState): WatchSnapshot = WatchSnapshots.snapshot(
        state,
        organizer.tournamentName,
        language(),
        clock(),
    )

    private companion object {
        const val LOG = "watch"
    }
}
