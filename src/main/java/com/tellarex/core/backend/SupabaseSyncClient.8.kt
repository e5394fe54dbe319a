package com.tellarex.core.backend

import com.tellarex.engine.PersonID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Every public call checks configuration first and then issues one named RPC through http.
 */
class SupabaseSyncClient(
    private val http: SupabaseHttp = SupabaseHttp(),
) : OnePadelCircleSeriesClient, OnePadelPushDeviceClient {

    // ── Guest results ──────────────────────────────────────────────────────

    /** Guest result claims for the caller. */
    suspend fun fetchGuestClaims(): List<GuestResultClaim> {
        http.requireConfigured()
        // The RPC takes no arguments, so the body is an empty JSON object.
        val text = http.rpcReturning("list_my_guest_claims", "{}")
        return GuestResultClaim.listFromJson(parseOrInvalid(text))
    }

    // ── Contact Matching ───────────────────────────────────────────────────

    /**
     * Returns the accounts whose contact hash is in [hashes].
     * Empty input is a round-trip-free no-op.
     */
    suspend fun matchContactHashes(hashes: List<String>): List<OnePadelDirectoryMatch> {
        http.requireConfigured()
        // The configuration check runs before this early return, so an unconfigured client throws
        // even when given an empty list.
        if (hashes.isEmpty()) return emptyList()
        val body = backendJson.encodeToString(MatchContactHashesRequest.serializer(), MatchContactHashesRequest(contactHashes = hashes))
        val text = http.rpcReturning("match_contact_hashes", body)
        val remote = try {
            backendJson.decodeFromString(ListSerializer(RemoteDirectoryMatch.serializer()), text)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // A row whose personId canonicalUuid rejects is dropped instead of failing the whole
        // response, so the result can be shorter than the rows returned.
        return remote.mapNotNull { match ->
            val uuid = canonicalUuid(match.personId) ?: return@mapNotNull null
            OnePadelDirectoryMatch(
                contactHash = match.hash,
                personId = PersonID(uuid),
                displayName = match.displayName,
                photoUrl = urlOrNull(match.photoUrl),
            )
        }
    }

    /** Makes the caller's account discoverable (or hidden) via contacts. */
    suspend fun setContactDiscoverable(enabled: Boolean) {
        http.requireConfigured()
        // The flag is sent under the key "discoverable", so false hides the account from contact
        // matching.
        val body = backendJson.encodeToString(SetContactDiscoverableRequest.serializer(), SetContactDiscoverableRequest(enabled))
        http.rpc("set_contact_discoverable", body)
    }

    // ── Blocks ─────────────────────────────────────────────────────────────

    /** Blocks a person. */
    suspend fun blockPerson(personId: PersonID) {
        http.requireConfigured()
        // The id goes through uuidParam before encoding, the same as in the other person-id
        // requests.
        val body = backendJson.encodeToString(PersonIdRequest.serializer(), PersonIdRequest(uuidParam(personId.rawValue)))
        http.rpc("block_person", body)
    }

    /** Lifts a block. */
    suspend fun unblockPerson(personId: PersonID) {
        http.requireConfigured()
        val body = backendJson.encodeToString(PersonIdRequest.serializer(), PersonIdRequest(uuidParam(personId.rawValue)))
        http.rpc("unblock_person", body)
    }

    /** Persons blocked by the caller, with their display names. */
    suspend fun listMyBlocks(): List<OnePadelBlockedPerson> {
        http.requireConfigured()
        val text = http.rpcReturning("list_my_blocks", "{}")
        val remote = try {
            backendJson.decodeFromString(ListSerializer(RemoteBlockedPerson.serializer()), text)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        return remote.mapNotNull { person ->
            val uuid = canonicalUuid(person.personId) ?: return@mapNotNull null
            // A missing display name becomes an empty string, so callers never get null here.
            OnePadelBlockedPerson(PersonID(uuid), person.displayName ?: "")
        }
    }

    /**
     * Of the given persons, those the backend reports as hidden for this
     * account. Empty input returns without a round trip.
     */
    suspend fun listHiddenPersons(personIds: List<PersonID>): Set<PersonID> {
        http.requireConfigured()
        if (personIds.isEmpty()) return emptySet()
        val body = backendJson.encodeToString(
            PersonIdsRequest.serializer(),
            PersonIdsRequest(personIds = personIds.map { uuidParam(it.rawValue) }),
        )
        val text = http.rpcReturning("list_hidden_persons", body)
        val remote = try {
            backendJson.decodeFromString(ListSerializer(RemoteHiddenPerson.serializer()), text)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // Duplicate ids in the response collapse into one entry of the set.
        return remote.mapNotNull { person ->
            canonicalUuid(person.personId)?.let(::PersonID)
        }.toSet()
    }

    /**
     * Resolves the given persons to their backend account name and photo.
     * Empty input returns without a round trip.
     */
    suspend fun listAccountPersons(personIds: List<PersonID>): List<OnePadelKnownAccount> {
        http.requireConfigured()
        if (personIds.isEmpty()) return emptyList()
        val body = backendJson.encodeToString(
            PersonIdsRequest.serializer(),
            PersonIdsRequest(personIds = personIds.map { uuidParam(it.rawValue) }),
        )
        val text = http.rpcReturning("list_account_persons", body)
        val remote = try {
            backendJson.decodeFromString(ListSerializer(RemoteKnownAccount.serializer()), text)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        return remote.mapNotNull { account ->
            val uuid = canonicalUuid(account.personId) ?: return@mapNotNull null
            OnePadelKnownAccount(
                personId = PersonID(uuid),
                displayName = account.displayName ?: "",
                avatarUrl = urlOrNull(account.photoUrl),
            )
        }
    }

    override suspend fun registerPushDevice(registration: OnePadelPushDeviceRegistration) {
        http.requireConfigured()
        // The push token is sent as fcmToken, and the environment is sent by its rawValue rather
        // than by name.
        val body = backendJson.encodeToString(
            RegisterPushDeviceRequest.serializer(),
            RegisterPushDeviceRequest(
                fcmToken = registration.token,
                appEnvironment = registration.environment.rawValue,
                language = registration.language,
                region = registration.region,
                platform = registration.platform,
            ),
        )
        http.rpc("register_push_device", body)
    }

    private companion object
}

/** Contact-matching response row. */
@Serializable
private data class RemoteDirectoryMatch(
    val hash: String,
    val personId: String,
    val displayName: String,
    val photoUrl: String? = null,
)

/**
 * Only personId is required, so a row without displayName still decodes.
 */
@Serializable
private data class RemoteBlockedPerson(
    val personId: String,
    val displayName: String? = null,
)

@Serializable
private data class RemoteHiddenPerson(val personId: String)

/**
 * Name and photo may be absent, so a bare personId row decodes.
 */
@Serializable
private data class RemoteKnownAccount(
    val personId: String,
    val displayName: String? = null,
    val photoUrl: String? = null,
)

@Serializable
private data class PersonIdRequest(val personId: String)

@Serializable
private data class PersonIdsRequest(val personIds: List<String>)

@Serializable
private data class MatchContactHashesRequest(val contactHashes: List<String>)

@Serializable
private data class SetContactDiscoverableRequest(val discoverable: Boolean)
