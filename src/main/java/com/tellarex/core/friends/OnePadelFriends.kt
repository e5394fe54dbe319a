package com.tellarex.core.friends

import com.tellarex.core.auth.AuthStateProvider
import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.OnePadelAddedMe
import com.tellarex.core.backend.OnePadelFriendMarkReply
import com.tellarex.core.backend.OnePadelFriendMarkState
import com.tellarex.core.backend.OnePadelFriendMarksClient
import com.tellarex.core.backend.OnePadelKnownAccount
import com.tellarex.core.backend.OnePadelRemoteFriendMark
import com.tellarex.core.backend.OnePadelSuggestedPerson
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.engine.NameCollator
import com.tellarex.engine.PersonID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Las amistades de la cuenta: las marcas propias, quienes la agregaron y la lista ya calculada.
 *
 * Cada cambio se publica y se guarda al instante en el celular, y despues se acuerda con el
 * servidor.
 */
class OnePadelFriends(
    private val client: OnePadelFriendMarksClient,
    private val prefs: KeyValueStore,
    private val auth: AuthStateProvider,
    private val book: OnePadelPeopleBook,
    records: Flow<List<TournamentRecord>>,
    viewer: Flow<PersonID?>,
    hidden: Flow<Set<PersonID>>,
    private val scope: CoroutineScope,
    /** El despacho en el que se calcula [list]. */
    computeDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val clock: () -> Long = { System.currentTimeMillis() },
    collator: NameCollator = NameCollator.default,
) {
    /** Los marcadores propios ya guardados al construir la instancia. */
    private val stored = load()

    // Seeded from disk, so stored marks appear before any refresh.
    private val mutableMarks = MutableStateFlow(stored.first)
    private val mutableAddedMe = MutableStateFlow(stored.second)

    /** Las vistas previas de cuentas ajenas, solo en memoria. */
    private val mutablePreviews = MutableStateFlow<Map<PersonID, OnePadelKnownAccount>>(emptyMap())
    val previews: StateFlow<Map<PersonID, OnePadelKnownAccount>> = mutablePreviews.asStateFlow()

    /** Las marcas propias vivas. */
    val marks: StateFlow<Map<PersonID, OnePadelFriendMark>> = mutableMarks.asStateFlow()

    /** Las cuentas que agregaron a quien tiene la sesion. */
    val addedMe: StateFlow<List<OnePadelAddedMe>> = mutableAddedMe.asStateFlow()

    /** La lista ya resuelta, calculada en el despacho de calculo. */
    val list: StateFlow<OnePadelFriendsList> = combine(
        records,
        viewer,
        hidden,
        mutableMarks,
        combine(mutableAddedMe, book.people, ::Pair),
    ) { tournaments, who, hiddenIds, currentMarks, addedAndPeople ->
        val (addedMeList, people) = addedAndPeople
        OnePadelFriendsListBuilder.build(who, tournaments, currentMarks, hiddenIds, people, addedMeList, collator)
    }
        .flowOn(computeDispatcher)
        .stateIn(scope, SharingStarted.Eagerly, OnePadelFriendsList())

    /** Los envios al servidor se hacen de uno en uno. */
    private val serverLock = Mutex()

    /**
     * Recuerda el nombre y la foto de una cuenta ajena. Un nombre vacio se ignora.
     */
    fun rememberPreview(personId: PersonID, name: String, photoUrl: String?) {
        // A blank or whitespace-only name is ignored, and the trimmed name is what gets stored.
        val clean = name.trim().ifEmpty { null } ?: return
        // Compare-and-set retries until no concurrent write slipped in between. This way no
        // preview added at the same moment is lost.
        repeat(Int.MAX_VALUE) {
            val current = mutablePreviews.value
            if (mutablePreviews.compareAndSet(expect = current, update = current + ((personId to OnePadelKnownAccount(personId, clean, photoUrl))))) return
        }
    }

    /**
     * Se pone al dia con la cuenta actual y vigila los cambios de cuenta y de conexion.
     */
    fun start(
        accountChanges: Flow<String?>,
        isConnected: Flow<Boolean>,
    ) {
        // This runs synchronously, so another account's data is cleared before any refresh can
        // send it.
        accountDidChange(auth.currentUserId)
        scope.launch {
            accountChanges.collect { userId ->
                accountDidChange(userId)
                refresh()
            }
        }
        scope.launch {
            isConnected.collect { connected ->
                if (connected) refresh()
            }
        }
    }

    /**
     * Si la cuenta cambio, olvida las vistas previas, las marcas y quienes agregaron a la
     * cuenta anterior, y anota la nueva como duena.
     */
    fun accountDidChange(userId: String?) {
        // The same owner keeps everything. The first run with no stored owner and no session also
        // returns here.
        if (prefs.getString(OWNER_KEY) == userId) return
        mutablePreviews.value = emptyMap()
        mutableMarks.value = emptyMap()
        mutableAddedMe.value = emptyList()
        // Stored data is wiped before the new owner is written. If the app stops in between, the
        // old owner remains and the next call wipes again.
        persist()
        prefs.putString(OWNER_KEY, userId)
    }

    /**
     * Envia al servidor las marcas pendientes y despues trae sus marcas y quienes agregaron a la
     * cuenta. Si un envio queda sin respuesta, los demas pendientes esperan.
     */
    suspend fun refresh() {
        // Without a session pending marks stay pending.
        if (auth.currentUserId == null) return
        serverLock.withLock {
            for (personId in mutableMarks.value.filterValues { it.isPending }.keys) {
                // One send with no reply stops the loop, because the server is likely unreachable.
                // The remaining pending marks stay pending until the next refresh.
                if (send(personId) == OnePadelFriendChange.PENDING) break
            }
            // A failed fetch leaves the current marks untouched.
            quietly { client.listFriendMarks() }?.let { apply(it) }
            quietly { client.listAddedMe() }?.let {
                // The fetched list replaces the stored one entirely.
                mutableAddedMe.value = it
                persist()
            }
        }
    }

    /**
     * Marca a [personId] como amiga. Si [hasAccount] y hay sesion, la cuenta se recuerda en el
     * directorio con [name] y [photoUrl], y la marca guarda el nombre recortado.
     */
    suspend fun add(
        personId: PersonID,
        name: String,
        photoUrl: String?,
        hasAccount: Boolean,
    ): OnePadelFriendChange {
        if (hasAccount && auth.currentUserId != null) {
            book.rememberAccount(personId, name, photoUrl)
        }
        // The name is passed only for accounts with a nonblank name. Otherwise the mark keeps the
        // display name it already had.
        return change(
            personId,
            OnePadelFriendMarkState.ADDED,
            displayNameFallback = name.trim().takeIf { hasAccount && it.isNotEmpty() },
        )
    }

    /**
     * Deja de seguir a [personId].
     */
    suspend fun remove(personId: PersonID): OnePadelFriendChange =
        change(
            personId,
            OnePadelFriendMarkState.REMOVED,
            displayNameFallback = null,
        )

    /**
     * Las personas que sugiere el servidor; vacio sin sesion o si la consulta falla.
     */
    suspend fun suggestions(): List<OnePadelSuggestedPerson> {
        if (auth.currentUserId == null) return emptyList()
        return quietly { client.suggestPeople() } ?: emptyList()
    }

    /**
     * Busca cuentas registradas a partir de dos letras; vacio sin sesion o si la consulta falla.
     */
    suspend fun searchAccounts(query: String): List<OnePadelKnownAccount> {
        if (auth.currentUserId == null) return emptyList()
        // The trimmed query must have at least two characters, but the query is sent as given.
        if (query.trim().length < MINIMUM_SEARCH_LENGTH) return emptyList()
        return quietly { client.searchAccounts(query) } ?: emptyList()
    }

    private suspend fun change(
        personId: PersonID,
        state: OnePadelFriendMarkState,
        displayNameFallback: String?,
    ): OnePadelFriendChange {
        // Without a session nothing is marked or stored.
        if (auth.currentUserId == null) return OnePadelFriendChange.REFUSED
        mutableMarks.update { current ->
            val mark = OnePadelFriendMark(
                personId = personId,
                state = state,
                updatedAtEpochMillis = this.clock(),
                displayName = displayNameFallback ?: current[personId]?.displayName,
                isPending = true,
            )
            current + (personId to mark)
        }
        persist() // Se guarda en el celular antes de hablar con el servidor.
        // This waits for any refresh that holds the lock. The local change is already published
        // and stored before then.
        return serverLock.withLock { send(personId) }
    }

    /**
     * Envia la marca pendiente de [personId]. La respuesta solo se aplica si la marca no cambio
     * mientras tanto.
     */
    private suspend fun send(personId: PersonID): OnePadelFriendChange {
        // A mark that is gone, for example cleared by an account change while waiting on the lock,
        // is reported as SAVED.
        val mark = mutableMarks.value[personId] ?: return OnePadelFriendChange.SAVED
        if (!mark.isPending) return OnePadelFriendChange.SAVED

        // A thrown error and a missing reply look the same here. Both return PENDING and keep the
        // mark for later.
        val reply = quietly { client.setFriendMark(personId, mark.state) }
            // Sin respuesta la marca sigue pendiente.
            ?: return OnePadelFriendChange.PENDING

        if (reply == OnePadelFriendMarkReply.OK) {
            // The pending flag is cleared only if the mark still equals the one that was sent. If
            // the user changed it during the call, the newer mark stays pending and goes out on
            // the next refresh.
            mutableMarks.update { current ->
                if (current[personId] == mark) current + (personId to mark.copy(isPending = false)) else current
            }
            persist()
            return OnePadelFriendChange.SAVED
        }

        // El servidor dijo no: se suelta la decision y se vuelve al acuerdo.
        mutableMarks.update { current ->
            if (current[personId] == mark) current - personId else current
        }
        persist()
        // After a refusal the local mark is dropped, so the server's list is fetched to restore
        // that person's agreed state. If the fetch fails, the person simply has no mark.
        quietly { client.listFriendMarks() }?.let { apply(it) }
        // Any reply other than OK or RATE_LIMITED counts as REFUSED.
        return if (reply == OnePadelFriendMarkReply.RATE_LIMITED) OnePadelFriendChange.RATE_LIMITED else OnePadelFriendChange.REFUSED
    }

    /**
     * El acuerdo verdadero es el del servidor, pero un pendiente local sigue mandando.
     */
    private fun apply(remote: List<OnePadelRemoteFriendMark>) {
        mutableMarks.update { current ->
            val marked = remote.associate { friend ->
                friend.personId to OnePadelFriendMark(
                    personId = friend.personId,
                    state = friend.state,
                    updatedAtEpochMillis = friend.updatedAtEpochMillis,
                    displayName = friend.displayName,
                )
            }
            // The right side wins in a map plus, so a local mark still pending overrides the
            // server's copy of the same person. Every other local mark is replaced by the server
            // list.
            marked + current.filterValues { it.isPending }
        }
        persist()

        // Las amigas con nombre se recuerdan en el directorio como cuentas vivas.
        remote.forEach { friend ->
            val name = friend.displayName ?: return@forEach
            // Only ADDED friends with a name are recorded, and removed ones are not.
            if (friend.state == OnePadelFriendMarkState.ADDED) {
                book.rememberAccount(friend.personId, name, friend.photoUrl, true)
            }
        }
    }

    private fun persist() {
        val marks = mutableMarks.value.values.map {
            StoredMark(
                personId = it.personId.rawValue.uppercase(),
                state = it.state.rawValue,
                updatedAt = it.updatedAtEpochMillis,
                displayName = it.displayName,
                pending = it.isPending,
            )
        }
        val addedMe = mutableAddedMe.value.map {
            StoredAddedMe(
                personId = it.personId.rawValue.uppercase(),
                displayName = it.displayName,
                photoUrl = it.photoUrl,
                addedAt = it.addedAtEpochMillis,
            )
        }
        val stored = Stored(marks, addedMe)
        prefs.putString(STORAGE_KEY, json.encodeToString(Stored.serializer(), stored))
    }

    private fun load(): Pair<Map<PersonID, OnePadelFriendMark>, List<OnePadelAddedMe>> {
        val data = prefs.getString(STORAGE_KEY) ?: return Pair(emptyMap(), emptyList())
        // Unreadable JSON starts the instance empty instead of failing construction.
        val stored = runCatching { json.decodeFromString(Stored.serializer(), data) }.getOrNull()
            ?: return Pair(emptyMap(), emptyList())
        val marks = stored.marks.mapNotNull { mark ->
            // Una clave que no se deja leer se descarta.
            val id = PersonID(canonicalUuid(mark.personId) ?: return@mapNotNull null)
            // A state string that fromRawValue does not recognise drops that mark.
            val state = OnePadelFriendMarkState.fromRawValue(mark.state) ?: return@mapNotNull null
            id to OnePadelFriendMark(id, state, mark.updatedAt, mark.displayName, mark.pending)
        }.toMap()
        val addedMe = stored.addedMe.mapNotNull { me ->
            OnePadelAddedMe(
                personId = PersonID(canonicalUuid(me.personId) ?: return@mapNotNull null),
                displayName = me.displayName,
                photoUrl = me.photoUrl,
                addedAtEpochMillis = me.addedAt,
            )
        }
        return Pair(marks, addedMe)
    }

    /**
     * Devuelve null si la operacion falla. La cancelacion se deja pasar.
     */
    private suspend fun <T> quietly(operation: suspend () -> T): T? =
        try {
            operation()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }

    @Serializable
    private class Stored(
        val marks: List<StoredMark> = emptyList(),
        val addedMe: List<StoredAddedMe> = emptyList(),
    )

    @Serializable
    private class StoredMark(
        val personId: String,
        val state: String,
        val updatedAt: Long,
        val displayName: String? = null,
        val pending: Boolean = false,
    )

    @Serializable
    private class StoredAddedMe(
        val personId: String,
        val displayName: String,
        val photoUrl: String? = null,
        val addedAt: Long,
    )

    companion object {
        const val OWNER_KEY = "onepadel.friends.owner"

        const val STORAGE_KEY = "onepadel.friends"
        const val MINIMUM_SEARCH_LENGTH = 2
        /**
         * Unknown keys are skipped, and the constructor defaults fill in missing optional fields.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
