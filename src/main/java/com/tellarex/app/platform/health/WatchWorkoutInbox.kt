package com.tellarex.app.platform.health

import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.watchlink.WatchCodec
import com.tellarex.watchlink.WatchWorkoutSummary
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

/**
 * Cola local de los workouts que llegan desde el reloj, pendientes de escribirse en
 * Health Connect. Según [WorkoutInboxRule] se escriben, se descartan o se espera a que
 * el usuario conteste la pregunta de permisos ([needsPermission]).
 */
class WatchWorkoutInbox(
    private val prefs: KeyValueStore,
    private val healthConnect: HealthConnectGateway,
    private val scope: CoroutineScope,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {

    /** Pendientes esperando a que se le pregunte/otorgue el permiso de Health Connect. */
    private val _needsPermission = MutableStateFlow(false)
    val needsPermission: StateFlow<Boolean> = _needsPermission.asStateFlow()

    /** Encola el workout (sin duplicar por ID, con tope [MAX_PENDING]) y lanza la entrega. */
    suspend fun receive(summary: WatchWorkoutSummary) {
        writing.withLock {
            val cola = pending()
            if (cola.none { it.workoutID.equals(summary.workoutID, ignoreCase = true) }) {
                // A repeated workoutID, compared ignoring case, is not added, but a flush still
                // runs. takeLast keeps the newest ones: with 10 pending, an 11th pushes out the
                // oldest.
                save((cola + summary).takeLast(MAX_PENDING))
            }
        }
        // La entrega corre aparte, sin frenar al invocador.
        scope.launch { flush() }
    }

    /** Reintenta la entrega si quedan workouts pendientes. */
    fun resume() {
        // This check runs without the lock. flush reads the queue again under it.
        if (pending().isNotEmpty()) scope.launch { flush() }
    }

    /** Marca la pregunta de permisos como contestada y reintenta la cola. */
    fun permissionAnswered() {
        prefs.putString(ASKED_KEY, "1")
        _needsPermission.value = false
        scope.launch { flush() }
    }

    /** Se serializa: dos pushes seguidos no deben leer la misma cola y duplicar la escritura. */
    private val writing = Mutex()

    private suspend fun flush(): Unit = writing.withLock {
        val cola = pending()
        if (cola.isEmpty()) { _needsPermission.value = false; return@withLock }

        val healthIsAvailable = healthConnect.isAvailable()
        // If reading the granted permissions fails, it counts as nothing granted.
        val grantedNow = if (healthIsAvailable) runCatching { healthConnect.grantedPermissions() }.getOrNull().orEmpty() else emptySet()

        // Only the presence of the asked key counts, not its value.
        when (WorkoutInboxRule.decide(healthIsAvailable, grantedNow, prefs.getString(ASKED_KEY) != null)) {
            WorkoutInboxDecision.ASK -> _needsPermission.value = true
            WorkoutInboxDecision.DROP -> {
                _needsPermission.value = false
                save(emptyList())
            }
            WorkoutInboxDecision.WRITE -> {
                _needsPermission.value = false
                // Se intentan todos; quedan en la cola solo los que hay que reintentar.
                val quedaron = cola.filterNot { write(it, grantedNow) }
                save(quedaron)
            }
        }
    }

    /** true = quitarlo de la cola (guardado, ya no aplica, o inválido para siempre). */
    private suspend fun write(s: WatchWorkoutSummary, granted: Set<String>): Boolean {
        return try {
            val records = WatchWorkoutRecords.records(s, granted, zone())
            // With no records built, nothing is inserted, but the workout still leaves the queue.
            if (records.isNotEmpty()) healthConnect.insert(records)
            true
        } catch (e: CancellationException) {
            // Cancellation must propagate; otherwise the catch-all below would swallow it, log it,
            // and keep the workout as if the write had merely failed.
            throw e
        } catch (e: IllegalArgumentException) {
            // Inválido: reintentarlo no lo arregla.
            OnePadelLog.warning(LOG, "workout ${s.workoutID} rejected: $e")
            true
        } catch (e: SecurityException) {
            // Sin permiso de escritura: se descarta.
            OnePadelLog.warning(LOG, "workout ${s.workoutID} without permission: $e")
            true
        } catch (e: Exception) {
            OnePadelLog.warning(LOG, "workout ${s.workoutID} not written yet: $e")
            // Any other failure keeps the workout until the next resume, receive or
            // permissionAnswered.
            false
        }
    }

    private fun pending(): List<WatchWorkoutSummary> =
        prefs.getString(PENDING_KEY)?.let {
            // A stored value that cannot be decoded reads as an empty queue, and the next save
            // overwrites it.
            runCatching { WatchCodec.json.decodeFromString(pendingSerializer, it) }.getOrNull()
        } ?: emptyList()

    private fun save(pending: List<WatchWorkoutSummary>) {
        // An empty list stores null instead of "[]", so the key is cleared and pending() reads it
        // as empty.
        prefs.putString(PENDING_KEY, pending.takeIf { it.isNotEmpty() }?.let {
            WatchCodec.json.encodeToString(pendingSerializer, it)
        })
    }

    companion object {
        private const val LOG = "health"
        const val PENDING_KEY = "onepadel.health.pendingWorkouts"
        const val ASKED_KEY = "onepadel.health.permissionsAsked"
        /** Máximo de workouts en la cola. */
        const val MAX_PENDING = 10
        private val pendingSerializer = ListSerializer(WatchWorkoutSummary.serializer())
    }
}
