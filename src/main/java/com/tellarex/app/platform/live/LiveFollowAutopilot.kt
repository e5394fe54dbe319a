package com.tellarex.app.platform.live

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.tellarex.app.platform.round.PlayerLiveContent
import com.tellarex.app.platform.round.RoundNotifications
import com.tellarex.app.platform.wear.WearLiveFollowSender
import com.tellarex.app.ui.shell.MainActivity
import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.OnePadelWebLinks
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.live.LiveFollowingClient
import com.tellarex.core.live.LiveMyCourt
import com.tellarex.core.live.LivePhase
import com.tellarex.core.live.LiveSnapshot
import com.tellarex.core.live.LiveTimerClient
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.series.ConvocatoriaStartWindow
import com.tellarex.core.series.OnePadelAgenda
import com.tellarex.core.series.OnePadelAgendaItem
import com.tellarex.watchlink.LiveWatchFollow
import com.tellarex.watchlink.LiveWatchUpcoming
import com.tellarex.watchlink.WatchCodec
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Follows the live round of the current agenda event: it owns the auto-follow decision ([update]),
 * the live round poll + call-up notifications ([follow]), and pushing the follow card to the paired
 * Wear watch ([sendToWatch], [publishUpcoming], [followFromPush]).
 */
class LiveFollowAutopilot(
    private val context: Context,
    private val client: LiveFollowingClient,
    internal val timerClient: LiveTimerClient,
    private val watch: () -> WearLiveFollowSender?,
    internal val followMessage: (
        occurrenceId: String,
        shareToken: String,
        playerId: String?,
        tournamentName: String,
        startsAt: Instant?,
    ) -> LiveWatchFollow,
    private val profile: () -> Pair<String?, String?>,
    private val prefs: KeyValueStore,
    private val dialect: () -> OnePadelDialect,
    private val scope: CoroutineScope,
    private val isEnabled: Boolean,
    private val onPublished: suspend () -> Unit = {},
) {
    /** The event currently followed, if any. */
    var current: OnePadelAgendaItem? = null
        private set
    private var job: Job? = null
    private var upcomingJob: Job? = null

    /**
     * Publishes the upcoming events to the watch and follows the current live-follow candidate, if any.
     */
    fun update(agenda: OnePadelAgenda, now: Instant = Instant.now()) {
        if (!isEnabled) return
        publishUpcoming(agenda, now)
        val target = agenda.liveFollowCandidate(now)
        if (target == null) { stop(); return }
        // Already following the right event with a live poller — keep it; otherwise (re)start the follow.
        if (current?.occurrenceId == target.occurrenceId && job?.isActive == true) return
        start(target)
    }

    /**
     * Re-arms the follow of [current] if its poll loop isn't running, as long as its start window is
     * still open; once the window has closed it stops instead.
     */
    fun resume(now: Instant = Instant.now()) {
        if (!isEnabled) return
        val item = current ?: return
        if (job?.isActive == true) return
        val end = item.startsAt?.plus(ConvocatoriaStartWindow.CLOSES_AFTER)
        if (end == null || now.isAfter(end)) { stop(); return }
        start(item)
    }

    fun stop() {
        job?.cancel(); job = null; current = null
        RoundNotifications.cancelPlayerLive(context)
    }

    private fun start(item: OnePadelAgendaItem) {
        job?.cancel()
        current = item
        job = scope.launch { follow(item) }
    }

    private suspend fun follow(item: OnePadelAgendaItem) {
        val tournamentName = item.retaName(dialect(), ZoneId.systemDefault()).name

        var sentToWatch = false  // one supply per follow
        // Poll the live round while the start window is open and post the call-up. PUBLISHED ends the
        // follow; FINISHED only clears the notification.
        var tournamentFinished = false
        while (true) {
            val end = item.startsAt?.plus(ConvocatoriaStartWindow.CLOSES_AFTER)
            if (end != null && Instant.now().isAfter(end)) break
            val snapshot = quietly { client.fetch(item.occurrenceId, item.shareToken) }
            when (snapshot?.phase) {
                LivePhase.PUBLISHED -> { tournamentFinished = true; break }
                LivePhase.FINISHED -> RoundNotifications.cancelPlayerLive(context)
                else -> {
                    if (!sentToWatch) { sendToWatch(item, tournamentName); sentToWatch = true }
                    if (snapshot != null) post(snapshot, tournamentName, item)
                }
            }
            delay(POLL_MILLIS)
        }
        // The final standings are in; let the owner react to it.
        if (tournamentFinished) quietly { onPublished() }
        RoundNotifications.cancelPlayerLive(context)
        // Only clear what we set up — if we were replaced by another event meanwhile, leave it.
        if (current?.occurrenceId == item.occurrenceId) { job = null; current = null }
    }

    private fun post(snapshot: LiveSnapshot, tournamentName: String, item: OnePadelAgendaItem) {
        val round = snapshot.round ?: return
        val (id, name) = profile()
        val court = LiveMyCourt.find(snapshot, id, name) as? LiveMyCourt.Playing
        RoundNotifications.postPlayerLive(
            context,
            tournamentName,
            PlayerLiveContent(
                roundNumber = round.number,
                totalRounds = snapshot.tournament?.roundCount ?: round.number,
                court = court?.court,
                endEpochMillis = if (snapshot.phase == LivePhase.ROUND_ACTIVE)
                    round.endsAtInstant?.toEpochMilli() else null,
                pausedSeconds = if (snapshot.phase == LivePhase.ROUND_PAUSED)
                    round.pausedRemainingSeconds else null,
                open = openOccurrence(item),
            ),
        )
    }

    /** Once per event, mirrors the follow card to the paired watch. */
    private suspend fun sendToWatch(item: OnePadelAgendaItem, tournamentName: String) {
        val sender = watch() ?: return
        val occurrence = canonicalUuid(item.occurrenceId) ?: item.occurrenceId.uppercase()
        val sentKey = "live.watchFollow.$occurrence"
        if (prefs.getInt(sentKey) == 1) return // already on the watch
        if (quietly { sender.hasReachableWatch() } != true) return // nothing to deliver to
        val token = canonicalUuid(item.shareToken)
            ?: quietly { canonicalUuid(timerClient.liveWatchToken(item.occurrenceId)) }
            ?: return
        // Prefer the backend person id, falling back to the profile's id.
        val playerId = quietly { timerClient.myPersonId() } ?: profile().first
        val delivered = quietly { sender.follow(followMessage(item.occurrenceId, token, playerId, tournamentName, item.startsAt)) }
        if (delivered == true) prefs.putInt(sentKey, 1)
    }

    /**
     * Mirrors every upcoming event to the watch. The payload is only re-sent when it differs from the
     * last one delivered.
     */
    private fun publishUpcoming(agenda: OnePadelAgenda, now: Instant) {
        val upcoming = agenda.watchUpcoming(now)
        // Cancel the previous publish before starting a new one.
        upcomingJob?.cancel()
        upcomingJob = scope.launch {
            val sender = watch() ?: return@launch
            val playerId = quietly { timerClient.myPersonId() } ?: profile().first
            val follows = upcoming.mapNotNull { g ->
                val token = canonicalUuid(g.shareToken)
                    ?: quietly { canonicalUuid(timerClient.liveWatchToken(g.occurrenceId)) }
                    ?: return@mapNotNull null // no token → not offered
                followMessage(g.occurrenceId, token, playerId,
                    g.retaName(dialect(), ZoneId.systemDefault()).name, g.startsAt)
            }
            val payload = LiveWatchUpcoming(follows = follows)
            val wire = WatchCodec.json.encodeToString(LiveWatchUpcoming.serializer(), payload)
            // No-op when unchanged; the payload is remembered only once delivered.
            if (wire == prefs.getString(UPCOMING_KEY)) return@launch
            val delivered = sender.publishUpcoming(payload)
            if (delivered == true) prefs.putString(UPCOMING_KEY, wire)
        }
    }

    /**
     * Sends the follow card of an event opened from a push to the paired watch. Reuses the card from
     * the last published upcoming payload when present, else builds one from the link's token or a
     * token from the timer backend.
     */
    suspend fun followFromPush(link: String?, title: String?) {
        if (!isEnabled) return
        // Only the query args are parsed out of the link.
        val query = link?.substringAfter('?', "")?.split('&')
            ?.mapNotNull { kv -> kv.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
            ?.toMap() ?: emptyMap()
        val occurrenceId = canonicalUuid(query["id"]) ?: return
        val sender = watch() ?: return
        val pushToken = canonicalUuid(query["token"])
        // Reuse the card last published to the watch, when it's there.
        val cached = prefs.getString(UPCOMING_KEY)
            ?.let { raw -> runCatching { WatchCodec.json.decodeFromString(LiveWatchUpcoming.serializer(), raw) }.getOrNull() }
            ?.follows?.firstOrNull { canonicalUuid(it.occurrenceId) == occurrenceId }
        val follow = cached ?: run {
            val token = pushToken ?: quietly { canonicalUuid(timerClient.liveWatchToken(occurrenceId)) } ?: return
            val player = quietly { timerClient.myPersonId() } ?: profile().first
            followMessage(occurrenceId, token, player, title.orEmpty(), null)
        }
        val delivered = quietly { sender.follow(follow) }
        if (delivered == true) prefs.putInt("live.watchFollow.$occurrenceId", 1)
    }

    /** A deep link back into this event on the phone. */
    private fun openOccurrence(item: OnePadelAgendaItem): PendingIntent {
        val id = canonicalUuid(item.occurrenceId) ?: item.occurrenceId
        val tokenSuffix = canonicalUuid(item.shareToken)?.let { "&token=$it" } ?: ""
        val uri = Uri.parse("https://${OnePadelWebLinks.HOST}/convocatoria?id=$id$tokenSuffix")
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = uri
        }
        return PendingIntent.getActivity(
            context, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Runs [block], turning any failure except cancellation into null. */
    private suspend fun <T> quietly(block: suspend () -> T): T? = try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    private companion object {
        const val REQUEST_CODE = 1003
        const val UPCOMING_KEY = "live.watchUpcoming" // last published upcoming payload (wire-string dedupe)
        const val POLL_MILLIS = 30_000L
    }
}
