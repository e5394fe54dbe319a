/*
 * Turns the friend-marks RPCs on the Supabase backend into app models. The four list methods go
 * through the private `rows` helper, which checks configuration, calls the RPC and decodes a JSON
 * array. Each decoded row is then mapped with `mapNotNull`, so one bad row is skipped and the rest
 * of the list is kept. `setFriendMark` builds its own request body and reads a single JSON
 * primitive as its reply. Every call needs the shared `http` to be configured first.
 */
package com.tellarex.core.backend

import com.tellarex.engine.PersonID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive

/**
 * Friend marks, "added me", account search and suggestions over Supabase: each call
 * is one PostgREST RPC via the shared [SupabaseHttp].
 *
 * Rows whose `person_id` doesn't pass [canonicalUuid] are dropped; an unknown state
 * code drops the row, and an unknown reply code fails with
 * [AuthServiceError.InvalidResponse].
 */
class SupabaseFriendMarksClient(private val http: SupabaseHttp) : OnePadelFriendMarksClient {

    override suspend fun listFriendMarks(): List<OnePadelRemoteFriendMark> =
        rows("list_friend_marks", "{}", RemoteFriendMark.serializer()).mapNotNull { mark ->
            val id = canonicalUuid(mark.personId)?.let(::PersonID) ?: return@mapNotNull null
            // A state code that `fromRawValue` does not recognise skips only this row, whereas
            // `setFriendMark` fails on an unknown reply.
            val state = OnePadelFriendMarkState.fromRawValue(mark.state) ?: return@mapNotNull null
            // When `SocialDates.parse` yields null the timestamp becomes 0L, and a blank display
            // name becomes null.
            OnePadelRemoteFriendMark(
                personId = id,
                state = state,
                updatedAtEpochMillis = SocialDates.parse(mark.updatedAt)?.toEpochMilli() ?: 0L,
                displayName = mark.displayName?.trim()?.takeIf { it.isNotEmpty() },
                photoUrl = mark.photoUrl.urlOrNull(),
            )
        }

    override suspend fun setFriendMark(
        personId: PersonID,
        state: OnePadelFriendMarkState,
    ): OnePadelFriendMarkReply {
        // The configuration check runs before the body is encoded, so an unconfigured client fails
        // before any request is sent.
        http.requireConfigured()
        val body = backendJson.encodeToString(
            SetFriendMarkRequest.serializer(),
            SetFriendMarkRequest(pPersonId = personId.rawValue.uuidParam(), pState = state.rawValue),
        )
        val response = http.rpcReturning("set_friend_mark", body)
        // `parseToJsonElement` throws `SerializationException`, a subclass of
        // `IllegalArgumentException`, on malformed JSON. `content` returns a JSON string's text
        // without its quotes.
        val raw = try {
            (backendJson.parseToJsonElement(response) as JsonPrimitive).content
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
        // Unknown reply values fail closed.
        return OnePadelFriendMarkReply.entries.firstOrNull { it.rawValue == raw }
            ?: throw AuthServiceError.InvalidResponse
    }

    override suspend fun listAddedMe(): List<OnePadelAddedMe> =
        rows("list_added_me", "{}", RemoteAddedMe.serializer()).mapNotNull { raw ->
            val id = canonicalUuid(raw.personId)?.let(::PersonID) ?: return@mapNotNull null
            // Unlike `suggestPeople`, a missing or blank name here gives an empty string and the
            // row is kept.
            OnePadelAddedMe(
                personId = id,
                displayName = raw.displayName?.trim().orEmpty(),
                photoUrl = raw.photoUrl.urlOrNull(),
                addedAtEpochMillis = SocialDates.parse(raw.addedAt)?.toEpochMilli() ?: 0L,
            )
        }

    /**
     * The query is trimmed before it is sent. A query that trims to empty is still sent.
     */
    override suspend fun searchAccounts(query: String): List<OnePadelKnownAccount> {
        val body = backendJson.encodeToString(
            SearchAccountsRequest.serializer(),
            SearchAccountsRequest(query.trim()),
        )
        return rows("search_accounts", body, RemoteKnownAccount.serializer()).mapNotNull { raw ->
            val id = canonicalUuid(raw.personId)?.let(::PersonID) ?: return@mapNotNull null
            OnePadelKnownAccount(id, raw.displayName?.trim().orEmpty(), raw.photoUrl.urlOrNull())
        }
    }

    override suspend fun suggestPeople(): List<OnePadelSuggestedPerson> =
        rows("suggest_people", "{}", RemoteSuggestion.serializer()).mapNotNull { raw ->
            val id = canonicalUuid(raw.personId)?.let(::PersonID) ?: return@mapNotNull null
            // Suggestions with no non-blank name are dropped entirely.
            val name = raw.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // A reason code that is unknown or missing falls back to EVENT.
            OnePadelSuggestedPerson(
                account = OnePadelKnownAccount(id, name, raw.photoUrl.urlOrNull()),
                reason = OnePadelSuggestedPerson.Reason.fromRawValue(raw.reason)
                    ?: OnePadelSuggestedPerson.Reason.EVENT,
            )
        }

    /**
     * One list RPC, decoded with the shared `backendJson`: any decode failure
     * throws [AuthServiceError.InvalidResponse].
     */
    private suspend fun <T> rows(
        function: String,
        body: String,
        serializer: KSerializer<T>,
    ): List<T> {
        // This runs before the network call, so misconfiguration surfaces as whatever
        // `requireConfigured` throws, not as a decode error.
        http.requireConfigured()
        val response = http.rpcReturning(function, body)
        return try {
            // kotlinx `SerializationException` extends `IllegalArgumentException`, so the catch
            // below covers malformed JSON and schema mismatches.
            backendJson.decodeFromString(ListSerializer(serializer), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }
}
