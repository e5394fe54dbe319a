/*
 * Turns the HTTP status and JSON body of the Facebook friends lookup into one of four outcomes.
 * Only a 200 reply is read further: its "status" field picks the case, and for "ok" the "matches"
 * array is turned into Friends. Every other status code maps to an outcome by number alone.
 */
package com.tellarex.core.backend

import com.tellarex.engine.PersonID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Decoded reply of the Facebook friends lookup. */
sealed class OnePadelFacebookFriendsOutcome {
    /** status "ok": matched accounts, deduplicated by person id. */
    data class Friends(val accounts: List<OnePadelFriendAccount>) : OnePadelFacebookFriendsOutcome()

    /** status "declined": the friends permission was not granted. */
    data object NeedsPermission : OnePadelFacebookFriendsOutcome()

    /** status "unavailable", or HTTP 400, 403, 404 or 503. */
    data object Unavailable : OnePadelFacebookFriendsOutcome()

    /** Any other status code or reply. */
    data object Failed : OnePadelFacebookFriendsOutcome()

    companion object {
        /** Maps an HTTP status code and body to an outcome. */
        fun parse(statusCode: Int, body: String): OnePadelFacebookFriendsOutcome {
            val root = parseObject(body)
            when (statusCode) {
                200 -> {
                    // If the body is not a JSON object, root is null, so the status is null and
                    // the reply falls to Failed.
                    return when (root?.string("status")) {
                        "ok" -> {
                            val seen = HashSet<String>()
                            // A missing or non-array "matches" gives Friends with an empty list,
                            // and entries that are not objects are skipped.
                            val accounts = (root?.get("matches") as? JsonArray)
                                .orEmpty()
                                .mapNotNull { it as? JsonObject }
                                .mapNotNull { account ->
                                    val rawId = account.string("person_id") ?: return@mapNotNull null
                                    val id = canonicalUuid(rawId) ?: return@mapNotNull null
                                    // seen holds canonical ids, so a later entry with an id
                                    // already kept is dropped and the first one wins.
                                    if (!seen.add(id)) return@mapNotNull null
                                    OnePadelFriendAccount(
                                        personId = PersonID(id),
                                        displayName = account.string("display_name").orEmpty(),
                                        photoUrl = urlOrNull(account.string("photo_url")),
                                    )
                                }
                            Friends(accounts)
                        }
                        "declined" -> NeedsPermission
                        "unavailable" -> Unavailable
                        else -> Failed
                    }
                }
                // Codes 400, 403, 404 and 503 all give Unavailable; any other code, including
                // another 2xx, gives Failed.
                404, 503 -> return Unavailable
                403 -> return Unavailable
                400 -> return Unavailable
                else -> return Failed
            }
        }
    }
}
