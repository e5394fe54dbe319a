package com.tellarex.core.people

import com.tellarex.core.json.SwiftJson
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.profile.UserProfile
import com.tellarex.core.store.DocumentStore
import com.tellarex.engine.PersonID
import com.tellarex.engine.PlayerGender
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.put

/**
 * People autocomplete book: every remembered name with use counts and last-used
 * ordering for suggestions.
 *
 * Storage: one JSON document, `onepadel_people.json`.
 */
class OnePadelPeopleBook(
    private val documents: DocumentStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Runs once at construction, so the book starts from whatever is stored. A missing or
     * unreadable document gives an empty book.
     */
    private val mutablePeople = MutableStateFlow(load())
    val people: StateFlow<List<OnePadelPerson>> = mutablePeople.asStateFlow()

    fun suggestions(
        text: String,
        excluding: Set<PersonID> = emptySet(),
        excludingNames: Set<String> = emptySet(),
        preferred: PersonID? = null,
        hidden: Set<PersonID> = emptySet(),
        limit: Int = 5,
        friendsRecency: Map<PersonID, Long> = emptyMap(),
    ): List<OnePadelPerson> {
        val query = fold(text)
        val excludedNamesFolded = excludingNames.map { fold(it) }.toSet()
        val candidates =
            people.value.filter { person ->
                person.id !in excluding &&
                    person.id !in hidden &&
                    fold(person.name) !in excludedNamesFolded
            }
        // Lookalikes collapse before the text filter, so which duplicate survives never depends on
        // what was typed. Each surviving row still has to match the query itself.
        var visible = collapsingLookalikes(candidates, preferred)
        if (query.isNotEmpty()) {
            // An empty or whitespace-only query keeps every visible row, still capped by limit.
            visible = visible.filter { fold(it.name).contains(query) }
        }
        // Friends come first, most recent friend first. Non-friends all tie on the first two keys
        // (MIN_VALUE), so for them the order falls to account, uses, then last use.
        return visible
            .sortedWith(
                compareByDescending<OnePadelPerson> { it.id in friendsRecency }
                    .thenByDescending { friendsRecency[it.id] ?: Long.MIN_VALUE }
                    .thenByDescending { it.hasAccount }
                    .thenByDescending { it.uses }
                    .thenByDescending { it.lastUsedEpochMillis },
            ).take(limit)
    }

    // --- Lookup ---

    fun person(id: PersonID): OnePadelPerson? = people.value.find { it.id == id }

    /**
     * Exact folded equality, unlike the substring match in suggestions.
     */
    fun people(named: String): List<OnePadelPerson> {
        val folded = fold(named)
        return people.value.filter { fold(it.name) == folded }
    }

    // --- Mutation ---

    /**
     * Resolve a typed name plus an optional picked id to a PersonID. A picked id is
     * touched and returned; otherwise a single name match is reused, an unknown name
     * gets a fresh entry, and an ambiguous name yields null.
     */
    @Synchronized
    fun resolve(
        name: String,
        personID: PersonID?,
        now: Long = clock(),
    ): PersonID? {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return null
        // A picked id is touched even if the book doesn't know it, which creates an entry under
        // that id.
        personID?.let {
            touch(it, trimmed, now)
            return it
        }
        val matches = people(trimmed)
        // Two or more folded-name matches return null and write nothing, leaving the choice to the
        // caller.
        return when (matches.size) {
            0 -> {
                val fresh = OnePadelPerson(PersonID(), trimmed, now, uses = 1)
                update(people.value + fresh)
                fresh.id
            }
            1 -> {
                val id = matches[0].id
                touch(id, trimmed, now)
                id
            }
            else -> null // ambiguous name with no pick yet
        }
    }

    /**
     * Remember the signed-in account itself and flag it as an account.
     */
    @Synchronized
    fun rememberSelf(
        profile: UserProfile,
        now: Long = clock(),
    ) {
        if (profile.isEmpty) return
        // touch must come first: markAsAccount ignores unknown ids, so touch creates the entry if
        // needed.
        touch(profile.personID, profile.name, now)
        markAsAccount(profile.personID, profile.photoURL)
    }

    /**
     * Make sure the signed-in profile exists in this book under its own PersonID,
     * refreshing its name, photo and account flag. A no-op when already current.
     */
    @Synchronized
    fun ensureSelfRegistered(profile: UserProfile) {
        if (profile.isEmpty) return
        val current = people.value
        val i = current.indexOfFirst { it.id == profile.personID }
        if (i >= 0) {
            val existing = current[i]
            val updated =
                existing.copy(
                    name = profile.name,
                    photoURL = profile.photoURL,
                    hasAccount = true,
                )
            // Data-class equality avoids a document write when nothing changed.
            if (updated != existing) {
                update(current.replacing(i, updated))
            }
        } else {
            // DISTANT_PAST and zero uses rank this entry below anything actually used.
            update(
                current +
                    OnePadelPerson(
                        id = profile.personID,
                        name = profile.name,
                        lastUsedEpochMillis = DISTANT_PAST,
                        uses = 0,
                        photoURL = profile.photoURL,
                        hasAccount = true,
                    ),
            )
        }
    }

    /**
     * Flag a known contact as a real app account, storing the given photo.
     * Unknown ids are ignored.
     */
    @Synchronized
    fun markAsAccount(
        id: PersonID,
        photoURL: String?,
    ) {
        val current = people.value
        val i = current.indexOfFirst { it.id == id }
        if (i < 0) return
        // Already flagged with the same photo: skip the write.
        if (current[i].hasAccount && current[i].photoURL == photoURL) return
        update(current.replacing(i, current[i].copy(photoURL = photoURL, hasAccount = true)))
    }

    /**
     * Insert an account contact, or refresh the name and photo of a known one.
     * An empty name keeps the stored name.
     */
    @Synchronized
    fun rememberAccount(
        id: PersonID,
        name: String,
        photoURL: String?,
        authoritative: Boolean = false,
    ) {
        val trimmed = name.trim()
        val current = people.value
        val i = current.indexOfFirst { it.id == id }
        if (i >= 0) {
            val existing = current[i]
            val updated =
                existing.copy(
                    name = if (trimmed.isEmpty()) existing.name else trimmed,
                    // A null photo only clears the stored one when authoritative;
                    // otherwise it never overwrites a known photo.
                    photoURL = if (authoritative || photoURL != null) photoURL else existing.photoURL,
                    // The account flag only ever goes from false to true.
                    hasAccount = true,
                )
            if (updated != existing) update(current.replacing(i, updated))
        } else {
            update(
                current +
                    OnePadelPerson(
                        id = id,
                        name = trimmed,
                        lastUsedEpochMillis = DISTANT_PAST,
                        uses = 0,
                        photoURL = photoURL,
                        hasAccount = true,
                    ),
            )
        }
    }

    /**
     * Store the given genders for known ids, with one read and one persist for any
     * number of entries. Unknown ids are skipped.
     */
    @Synchronized
    fun rememberGenders(entries: List<Pair<PersonID, PlayerGender>>) {
        // Changes build up in a local list so any number of entries costs at most one write.
        var current = people.value
        var changed = false
        for ((id, gender) in entries) {
            val i = current.indexOfFirst { it.id == id }
            if (i < 0 || current[i].gender == gender) continue
            current = current.replacing(i, current[i].copy(gender = gender))
            changed = true
        }
        if (changed) update(current)
    }

    /** Rename a remembered person (their stored name only). */
    @Synchronized
    fun rename(
        id: PersonID,
        name: String,
    ) {
        val current = people.value
        val i = current.indexOfFirst { it.id == id }
        // Unknown ids are ignored. Use count and last use stay as they were.
        if (i >= 0) update(current.replacing(i, current[i].copy(name = name.trim())))
    }

    @Synchronized
    fun remove(id: PersonID) {
        update(people.value.filter { it.id != id })
    }

    /** Clear the whole registry and delete its stored document. */
    @Synchronized
    fun removeAll() {
        // Bypasses update, so nothing is written; the stored document is deleted instead.
        mutablePeople.value = emptyList()
        documents.delete(KEY)
    }

    /**
     * Add entries for players with a PersonID in the given tournaments' standings that
     * the book doesn't know yet, walking the tournaments oldest first.
     */
    @Synchronized
    fun rebuild(records: List<TournamentRecord>) {
        val known = people.value.map { it.id }.toMutableSet()
        val added = mutableListOf<OnePadelPerson>()
        // Tournaments go oldest first and known grows as entries are added. A new player therefore
        // gets the name and date of the earliest tournament listing them, with uses 1 however many
        // tournaments they appear in. Existing entries are never changed.
        val byDate = records.sortedBy { it.dateEpochMillis }
        for (tournament in byDate) {
            for (standing in tournament.standings) {
                val id = standing.player.personID ?: continue
                val name = standing.player.name.trim()
                if (id in known || name.isEmpty()) continue
                added += OnePadelPerson(id, name, tournament.dateEpochMillis, uses = 1)
                known += id
            }
        }
        // All additions are persisted in one write.
        if (added.isNotEmpty()) update(people.value + added)
    }

    // --- Internals ---

    private fun touch(
        id: PersonID,
        name: String,
        now: Long,
    ) {
        val current = people.value
        val i = current.indexOfFirst { it.id == id }
        if (i >= 0) {
            val entry = current[i]
            // The typed spelling replaces the stored name on every use.
            update(current.replacing(i, entry.copy(name = name, lastUsedEpochMillis = now, uses = entry.uses + 1)))
        } else {
            update(current + OnePadelPerson(id, name, now, uses = 1))
        }
    }

    private fun update(people: List<OnePadelPerson>) {
        mutablePeople.value = people
        val array = JsonArray(people.map { encode(it) })
        documents.write(KEY, array.toString())
    }

    private fun load(): List<OnePadelPerson> {
        // Any failure while parsing or decoding, even in one entry, drops the whole list. The next
        // update then rewrites the document from the in-memory list.
        val text = documents.read(KEY) ?: return emptyList()
        return try {
            (SwiftJson.format.parseToJsonElement(text) as JsonArray)
                .map { decode(it) }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    private fun encode(person: OnePadelPerson): JsonObject =
        buildJsonObject {
            put("id", SwiftJson.personIDToJson(person.id))
            put("name", person.name)
            put("lastUsed", SwiftJson.dateToJson(person.lastUsedEpochMillis))
            put("uses", person.uses)
            person.photoURL?.let { put("photoURL", it) }
            put("hasAccount", person.hasAccount)
            // Omitted when absent, like `photoURL`; `decode` reads a missing or
            // unrecognised value back as null.
            person.gender?.let { put("gender", it.rawValue) }
        }

    /**
     * getValue throws on a missing id, name, lastUsed or uses, and a wrong type fails the casts.
     * load catches both.
     */
    private fun decode(element: JsonElement): OnePadelPerson {
        val objectValue = element as JsonObject
        val id =
            SwiftJson.personIDFromJson(
                objectValue.getValue("id"),
            )
        val name = (objectValue.getValue("name") as JsonPrimitive).content
        val lastUsed = SwiftJson.dateFromJson(objectValue.getValue("lastUsed"))
        val uses = (objectValue.getValue("uses") as JsonPrimitive).int
        // A photoURL that is present but not a string is read as no photo.
        val photo = (objectValue["photoURL"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A missing or non-boolean hasAccount reads as false.
        val hasAccount = (objectValue["hasAccount"] as? JsonPrimitive)?.booleanOrNull == true
        val gender =
            (objectValue["gender"] as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
                ?.let { PlayerGender.fromRawValue(it) }
        return OnePadelPerson(
            id,
            name,
            lastUsed,
            uses,
            photo,
            hasAccount,
            gender,
        )
    }

    companion object {
        const val KEY = "onepadel_people.json"

        // Last-used time given to account entries that were never used locally.
        const val DISTANT_PAST = 0L - 62_135_769_600_000L
        private val combiningMarks = Regex("\\p{Mn}+")

        /**
         * Accent/case folded + trimmed, for name equality.
         */
        fun fold(name: String): String {
            // NFD splits an accented letter into base plus combining mark, and the marks are then
            // removed: "José " becomes "jose". Lowercasing uses the device locale, so folding can
            // differ between locales.
            val normalized = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
            return combiningMarks.replace(normalized, "").lowercase(Locale.getDefault())
        }

        /**
         * Collapse entries that are the same person duplicated into one display row.
         * Two rows are one person when their folded name AND photoURL agree. The survivor
         * ranks highest by `(is preferred, hasAccount, uses, lastUsedEpochMillis)`; on a tie
         * the first one seen stays.
         */
        fun collapsingLookalikes(
            list: List<OnePadelPerson>,
            preferred: PersonID?,
        ): List<OnePadelPerson> {
            val rank =
                compareBy<OnePadelPerson>(
                    { it.id == preferred },
                    { it.hasAccount },
                    { it.uses },
                    { it.lastUsedEpochMillis },
                )
            val survivors = LinkedHashMap<String, OnePadelPerson>()
            for (entry in list) {
                // A null photo and an empty photo give the same key. "José" and "jose" with no
                // photo collapse into one row; the same names with different photos stay separate.
                val key = fold(entry.name) + "|" + (entry.photoURL ?: "")
                val holder = survivors[key]
                // The check is strict, so an equal rank keeps the earlier entry. Booleans order
                // false before true, so the preferred id outranks every other key.
                if (holder == null || rank.compare(entry, holder) > 0) survivors[key] = entry
            }
            // The LinkedHashMap keeps the position where each key first appeared, even when a
            // later entry replaced the holder.
            return survivors.values.toList()
        }

        /** Copy of the list with the element at [index] replaced by [value]. */
        private fun <T> List<T>.replacing(
            index: Int,
            value: T,
        ): List<T> = toMutableList().also { it[index] = value }
    }
}
