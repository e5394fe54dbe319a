/*
 * Fetches Google contacts with a bearer access token on the default dispatcher.
 * OnePadelGoogleContacts.collect hands page tokens to the block, which requests one page through
 * SupabaseHttp and parses it. The gathered pages are then turned into contacts using the optional
 * region code.
 */
package com.tellarex.core.backend

import com.tellarex.core.friends.OnePadelGoogleContacts
import com.tellarex.core.friends.OnePadelGoogleContactsFetching
import com.tellarex.core.friends.OnePadelImportedContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Pulls every contact behind a Google session, page by page, using the given access token.
 */
class GoogleContactsImporter(
    private val http: SupabaseHttp,
) : OnePadelGoogleContactsFetching {
    override suspend fun contacts(
        accessToken: String,
        regionCode: String?,
    ): List<OnePadelImportedContact> =
        withContext(Dispatchers.Default) {
            val pages = OnePadelGoogleContacts.collect { pageToken ->
                val request =
                    Request.Builder()
                        .url(OnePadelGoogleContacts.url(pageToken))
                        .header("Authorization", "Bearer $accessToken")
                        .header("Accept", "application/json")
                        .get()
                        .build()
                val reply = http.execute(request)
                // Any non-success status throws a failure built from the status code and body
                // text.
                if (!reply.isSuccess) {
                    throw OnePadelGoogleContacts.failure(reply.code, reply.text)
                }
                // A successful reply whose body does not parse as a page throws Failed with the
                // status code.
                OnePadelGoogleContacts.page(reply.text)
                    ?: throw OnePadelGoogleContacts.Failure.Failed(reply.code)
            }
            OnePadelGoogleContacts.contacts(pages, regionCode)
        }
}
