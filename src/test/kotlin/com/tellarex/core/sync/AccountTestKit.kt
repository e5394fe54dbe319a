package com.tellarex.core.sync

import com.tellarex.core.auth.PendingOAuth
import com.tellarex.core.auth.SessionStore
import com.tellarex.core.auth.StoredSession
import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.model.PlayerInput
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.RoundAlerts
import com.tellarex.core.store.DocumentStore
import com.tellarex.core.store.StandingsPreferencesStore
import com.tellarex.core.store.TournamentHistoryStore
import com.tellarex.engine.PersonID
import com.tellarex.engine.TournamentFormatID
import kotlinx.coroutines.CoroutineScope
import stubs.BackendStub

/** The session file and the preferences of one device, kept in memory. */
internal class MemorySessions : SessionStore {
    var session: StoredSession? = null
    override fun load() = session
    override fun save(session: StoredSession) { this.session = session }
    override fun clear() { session = null }
    override fun loadPendingOAuth(): PendingOAuth? = null
    override fun savePendingOAuth(pending: PendingOAuth?) {}
}

internal class MemoryPrefs : KeyValueStore {
    private val values = HashMap<String, Any?>()
    override fun getString(key: String) = values[key] as? String
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun getInt(key: String) = values[key] as? Int ?: 0
    override fun putInt(key: String, value: Int) { values[key] = value }
    @Suppress("UNCHECKED_CAST")
    override fun getStringList(key: String) = values[key] as? List<String> ?: emptyList()
    override fun putStringList(key: String, value: List<String>) { values[key] = value }
}

/** A device's SupabaseBackend pointed at the backend replacement, as the start command configures it. */
internal fun BackendStub.device(): SupabaseBackend {
    System.setProperty("tellarex.backend.url", url)
    System.setProperty("tellarex.backend.anonKey", anonKey)
    return SupabaseBackend(MemorySessions())
}

/** Stops the replacement and leaves the app's backend setting empty again. */
internal fun BackendStub.close() {
    stop()
    System.clearProperty("tellarex.backend.url")
    System.clearProperty("tellarex.backend.anonKey")
}

/** Signs [email] in with its password on another device. */
internal suspend fun SupabaseBackend.signIn(email: String) {
    val session = auth.signInWithPassword(email, "secret-pass")
    authStore.signIn(session.userId, session.accessToken, session.refreshToken, session.provider)
}

/** Signs up [email] with the emailed code, keeps the session and publishes the profile; returns the person. */
internal suspend fun SupabaseBackend.signUp(stub: BackendStub, email: String, name: String): PersonID {
    auth.signUp(email, "secret-pass")
    val session = auth.verifySignupCode(email, stub.lastCode(email)!!)
    authStore.signIn(session.userId, session.accessToken, session.refreshToken, session.provider)
    return sync.uploadProfile(PersonID(), name, null, null, session.userId)
}

/** Waits up to five seconds for [condition], which a coroutine of the program makes true. */
internal fun eventually(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(20)
    }
}

private object NoAlerts : RoundAlerts {
    override fun schedule(secondsFromNow: Int, roundNumber: Int, totalRounds: Int) = Unit
    override fun cancel() = Unit
    override fun playRoundEnd() = Unit
    override fun clearDelivered() = Unit
}

/** The organizer's americano of ten-minute rounds, at its first round ready to play. */
internal fun organizerSession(docs: DocumentStore, history: TournamentHistoryStore, scope: CoroutineScope, rounds: Int,
    players: List<PlayerInput> = listOf("Ana", "Bea", "Carla", "Dani").map { PlayerInput(name = it) }) =
    OrganizerSession(docs, history, StandingsPreferencesStore(docs), NoAlerts, scope).apply {
        selectFormat(TournamentFormatID.AMERICANO)
        goToPlayerList("Copa Norte")
        goToConfig(players)
        startTournament(timePerRoundSeconds = 600, numRounds = rounds)
        startTournamentFromReady()
    }
