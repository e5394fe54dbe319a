package com.tellarex.core.profile

import com.tellarex.core.json.SwiftJson
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.store.DocumentStore
import com.tellarex.engine.PersonID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * El dueño local de la identidad [UserProfile], con espejo en el plano de
 * personas.
 *
 * El perfil tiene una identidad propia e independiente ([UserProfile.id]) y
 * un [PersonID] estable para el libro de personas. Persiste como documento
 * JSON compartido ([DocumentStore], clave `"userProfile"`) y refleja el perfil
 * en el plano de personas ([OnePadelPeopleBook]). Notifica cada guardado
 * mediante [onSave].
 */
class ProfileStore(
    private val documents: DocumentStore,
    private val photos: ProfilePhotoStore,
    private val people: OnePadelPeopleBook,
) {
    /**
     * Runs during construction and may write a migrated document.
     */
    private val mutableProfile = MutableStateFlow<UserProfile?>(load())
    val profile: StateFlow<UserProfile?> = mutableProfile.asStateFlow()

    /** Hook que notifica cada guardado del perfil. */
    var onSave: ((UserProfile) -> Unit)? = null

    /**
     * False both when there is no profile and when the stored one is empty.
     */
    val hasProfile: Boolean
        get() = mutableProfile.value?.isEmpty == false

    /** Guarda el perfil propio. */
    @Synchronized
    fun save(updated: UserProfile) {
        // Read before the overwrite, so the photo file is deleted only if one existed and
        // rewritten only when the bytes change.
        val oldPhotoData = mutableProfile.value?.photoData
        mutableProfile.value = updated

        // Photo bytes stay out of the JSON; only the photo store holds them.
        documents.write(KEY, encode(updated).toString())

        val newPhotoData = updated.photoData
        if (newPhotoData == null) {
            if (oldPhotoData != null) photos.delete()
        } else if (!newPhotoData.contentEquals(oldPhotoData)) {
            photos.write(newPhotoData)
        }

        // El dueño vive en el plano de personas bajo su profile.personID.
        people.ensureSelfRegistered(updated)

        onSave?.invoke(updated)
    }

    /** Borra el perfil si estaba vinculado a una cuenta. */
    @Synchronized
    fun clearIfLinkedToAnAccount() {
        // An unlinked profile is kept as is.
        if (mutableProfile.value?.linkedUserId == null) return
        mutableProfile.value = null

        documents.delete(KEY)
        photos.delete()
    }

    private fun load(): UserProfile? {
        val text = documents.read(KEY) ?: return null
        // Text that does not parse, or is not an object, loads as no profile and leaves the stored
        // document untouched.
        val json = runCatching { SwiftJson.format.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        // A missing id or name throws in decode and likewise yields no profile.
        val profile = runCatching { decode(json, photos.read()) }.getOrNull() ?: return null

        // Migra un perfil sin personID: se persiste con el personID recién acuñado.
        if (json["personID"] == null) {
            documents.write(KEY, encode(profile).toString())
        }
        return profile
    }

    // MARK: - Codificación JSON (escrita a mano)

    private fun encode(p: UserProfile): JsonObject = buildJsonObject {
        put("id", SwiftJson.uuidToJson(p.id))
        put("personID", SwiftJson.personIDToJson(p.personID))
        put("name", p.name)
        p.preferredPosition?.let { put("preferredPosition", it.rawValue) }
        p.email?.let { put("email", it) }
        p.phone?.let { put("phone", it) }
        p.linkedUserId?.let { put("linkedUserId", it) }
        p.photoURL?.let { put("photoURL", it) }
    }

    /**
     * Null for a missing key, JSON null, number, boolean, object or array.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun decode(o: JsonObject, photo: ByteArray?): UserProfile {
        // Un perfil viejo sin personID cae a un PersonID nuevo (el load lo migra).
        val personID = o["personID"]?.let { runCatching { SwiftJson.personIDFromJson(it) }.getOrNull() } ?: PersonID()
        return UserProfile(
            id = SwiftJson.uuidFromJson(o.getValue("id")),
            personID = personID,
            name = o.text("name") ?: throw IllegalStateException("Perfil sin nombre"),
            preferredPosition = PadelPosition.fromRawValue(o.text("preferredPosition")),
            email = o.text("email"),
            phone = o.text("phone"),
            linkedUserId = o.text("linkedUserId"),
            photoURL = o.text("photoURL"),
            photoData = photo,
        )
    }

    companion object {
        const val KEY = "userProfile"
    }
}
