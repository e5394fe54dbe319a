package com.tellarex.core.backend

import com.tellarex.core.auth.AuthStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Mantiene el historial local ligado a la cuenta en la que se encuentra.
 *
 * En cada cambio de cuenta, el historial de la cuenta anterior se aparta en su copia retenida
 * y se vacía la lista local; después se restaura el historial de la nueva cuenta desde el
 * servidor y se reconstruye la lista de jugadores. Si la bajada falla, solo se registra un
 * aviso y no se borra nada más.
 */
class AccountHistorySync<R : Any>(
    private val fetchHostedRecords: (suspend () -> List<R>)?,
    private val auth: AuthStore,
    private val store: AccountHistoryStore<R>,
    private val upload: suspend (R) -> Unit,
    private val pendingUploads: (String) -> Set<String>,
    private val prefs: KeyValueStore,
    private val scope: CoroutineScope,
) {
    private var last: String? = null
    private var observer: Job? = null

    fun start() {
        // Calling start again does nothing while the observer job exists, so account changes are
        // never collected twice.
        if (observer != null) return
        last = auth.currentUserId
        observer = scope.launch {
            auth.accountChanges.collect { accountDidChange() }
        }
        // Arranca ya en una cuenta: baja su historial sin esperar al próximo cambio.
        if (last != null) scope.launch { restore() }
    }

    fun accountDidChange() {
        val nuevo = auth.currentUserId
        val anterior = last
        last = nuevo

        // Misma cuenta: no hay nada que hacer.
        if (nuevo == anterior) return

        // The previous account's list is set aside and emptied before the new restore is launched,
        // so records from two accounts never mix.
        if (anterior != null) wipeLocalHistory(anterior)
        if (nuevo != null) scope.launch { restore() }
    }

    /**
     * Baja el historial de la cuenta actual y lo incorpora al local. Sin conexión solo se
     * registra un aviso y no se borra nada.
     */
    suspend fun restore() {
        // With no fetch function nothing is restored, not even the held copy.
        val fetch = fetchHostedRecords ?: return
        val accountId = auth.currentUserId ?: return

        // Primero vuelve a la lista lo que se retuvo para esta cuenta.
        val leftover = store.takeHeld(accountId)
        // Held records go back into the list before the fetch, so they return even when the
        // download fails.
        if (leftover.isNotEmpty()) store.restore(leftover)

        val importados: List<R> = try {
            val remotos = fetch()
            if (auth.currentUserId != accountId) return // cambió de cuenta a mitades
            val propios = store.restore(remotos)
            store.rebuildPeople()
            propios
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being logged as a failed
            // download.
            throw e
        } catch (e: Exception) {
            OnePadelLog.warning("AccountHistory", "No se pudo bajar el historial de la cuenta: ${e::class.simpleName}")
            return
        }

        // Sube lo que devolvió la restauración; se corta si cambia la cuenta a mitades.
        for (record in importados) {
            if (auth.currentUserId != accountId) return
            upload(record)
        }
        // This is reached only when every upload ran under the same account. An early return
        // leaves the account unmarked, so a later wipe holds every record.
        markRestored(accountId)
    }

    /**
     * Aparta en la copia retenida de la cuenta lo que debe conservarse y vacía el historial local.
     */
    fun wipeLocalHistory(accountId: String) {
        val pendientes = pendingUploads(accountId).mapTo(HashSet()) { it.uuidParam() }
        // Si la cuenta ya se restauró, solo se retiene lo que sigue pendiente de subir;
        // si no, se retiene todo. Los ids se comparan normalizados.
        val queCuenta = if (hasRestored(accountId)) {
            store.records.filter { store.recordId(it).uuidParam() in pendientes }
        } else {
            store.records
        }
        // New records go first, followed by anything already held for the account.
        if (queCuenta.isNotEmpty()) store.writeHeld(accountId, queCuenta + store.takeHeld(accountId))
        store.removeAll()
    }

    private fun hasRestored(accountId: String): Boolean =
        accountId in prefs.getStringList(RESTORED_KEY)

    private fun markRestored(accountId: String) {
        val actuales = prefs.getStringList(RESTORED_KEY)
        if (accountId !in actuales) prefs.putStringList(RESTORED_KEY, actuales + accountId)
    }

    companion object {
        const val RESTORED_KEY = "onepadel.accountHistory.restored"
    }
}
