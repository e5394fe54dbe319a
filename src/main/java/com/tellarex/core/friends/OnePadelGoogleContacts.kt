package com.tellarex.core.friends

import com.tellarex.core.backend.queryEncode
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Reads contacts from the Google People API connections list and turns them into
 *  importable contacts with hashed lookup identifiers. */
object OnePadelGoogleContacts {
    const val SCOPE = "https://www.googleapis.com/auth/contacts.readonly"
    const val ENDPOINT = "https://people.googleapis.com/v1/people/me/connections"
    const val PERSON_FIELDS = "emailAddresses,phoneNumbers"
    const val PAGE_SIZE = 1000
    /** Follow at most this many pages. */
    const val MAX_PAGES = 25
    /**
     * Responses carry fields not modelled here; without ignoreUnknownKeys decoding them would
     * throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    sealed class Failure(message: String) : Exception(message) {
        data object NeedsPermission : Failure("needs permission")
        data class Failed(val statusCode: Int) : Failure("HTTP $statusCode")
        data object Unavailable : Failure("unavailable")
    }

    @Serializable
    data class Page(
        val connections: List<Person>? = null,
        val nextPageToken: String? = null,
    )

    @Serializable
    data class Person(
        val resourceName: String? = null,
        val emailAddresses: List<Email>? = null,
        val phoneNumbers: List<Phone>? = null,
    )

    @Serializable
    data class Email(val value: String? = null)

    @Serializable
    data class Phone(
        val value: String? = null,
        val canonicalForm: String? = null,
    )

    /** The page URL; the person fields and the page token are query-encoded. */
    fun url(pageToken: String?): String = buildString {
        append(ENDPOINT).append("?personFields=").append(queryEncode(PERSON_FIELDS)).append("&pageSize=").append(PAGE_SIZE)
        /**
         * An empty or null token is left out, which requests the first page.
         */
        if (!pageToken.isNullOrEmpty()) append("&pageToken=").append(queryEncode(pageToken))
    }

    /**
     * A malformed body yields null instead of throwing.
     */
    fun page(body: String): Page? = runCatching { json.decodeFromString(Page.serializer(), body) }.getOrNull()

    /** Walks the page chain, fetching at most [maxPages] pages and collecting every connection. */
    suspend fun collect(maxPages: Int = MAX_PAGES, fetch: suspend (String?) -> Page): List<Person> {
        val people = mutableListOf<Person>()
        // Tokens already followed; the first request uses a null token and is never recorded here.
        val seen = mutableSetOf<String>()
        var pageToken: String? = null
        // At most maxPages fetches run, so with the defaults at most 25 × 1000 = 25,000
        // connections are read; a maxPages of zero or less fetches nothing and returns an empty
        // list.
        for (index in 0 until maxPages) {
            val page = fetch(pageToken)
            people += page.connections.orEmpty()
            val next = page.nextPageToken
            // A repeated token would spin forever; count it as the end of the list.
            if (next.isNullOrEmpty() || !seen.add(next)) break
            pageToken = next
        }
        return people
    }

    fun contacts(people: List<Person>, regionCode: String?): List<OnePadelImportedContact> =
        people.mapIndexedNotNull { index, person ->
            val identifiers = buildList {
                person.emailAddresses.orEmpty().forEach { email ->
                    email.value?.let(OnePadelContactHasher::identifier)?.let(::add)
                }
                person.phoneNumbers.orEmpty().forEach { phone ->
                    phone.canonicalForm?.let { addAll(OnePadelContactHasher.identifiers(it, regionCode)) }
                    phone.value?.let { addAll(OnePadelContactHasher.identifiers(it, regionCode)) }
                }
            }.distinct()
            // Connections with no usable email or phone are dropped, but index still counts
            // position in the input list, so a fallback id like "google-3" matches the fourth
            // person given.
            if (identifiers.isEmpty()) return@mapIndexedNotNull null
            OnePadelImportedContact(
                id = person.resourceName ?: "google-$index",
                name = "",
                identifiers = identifiers,
            )
        }

    /** Maps an error response to a [Failure]. A 401 always needs permission; a 403 does only when
     *  the error reasons name an insufficient scope or permission, otherwise it is unavailable. */
    fun failure(statusCode: Int, body: String): Failure = when (statusCode) {
        401 -> Failure.NeedsPermission
        403 -> when (errorReasons(body).any { reason ->
            reason == "ACCESS_TOKEN_SCOPE_INSUFFICIENT" || reason == "insufficientPermissions"
        }) {
            true -> Failure.NeedsPermission
            false -> Failure.Unavailable
        }
        else -> Failure.Failed(statusCode)
    }

    /** Collects the "reason" values found under error.details and error.errors. */
    private fun errorReasons(body: String): List<String> {
        // A body that is not JSON or has no error object gives no reasons, so a 403 then maps to
        // Unavailable.
        val error = runCatching { json.parseToJsonElement(body) as? JsonObject }
            .getOrNull()?.get("error") as? JsonObject ?: return emptyList()
        val collected = mutableListOf<String>()
        for (key in listOf("details", "errors")) {
            val items = error[key] as? JsonArray ?: continue
            for (item in items) {
                (item as? JsonObject)?.get("reason")?.let { reason ->
                    (reason as? JsonPrimitive)?.content?.let(collected::add)
                }
            }
        }
        return collected
    }
}
