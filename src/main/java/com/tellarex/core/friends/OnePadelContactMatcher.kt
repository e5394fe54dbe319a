package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelDirectoryMatch

/**
 * Joins imported contacts against the returned directory rows.
 */
object OnePadelContactMatcher {

    /** The distinct hashes to send to the cross-reference. */
    fun hashes(contacts: List<OnePadelImportedContact>): List<String> =
        contacts.flatMap { it.hashes }.distinct()

    fun match(
        contacts: List<OnePadelImportedContact>,
        directory: List<OnePadelDirectoryMatch>,
    ): List<OnePadelContactMatch> {
        // First match wins on a hash collision (insert only if absent).
        val index = LinkedHashMap<String, OnePadelDirectoryMatch>()
        for (row in directory) index.putIfAbsent(row.hash, row)
        // Keeps contact order and count, and unmatched contacts get a null account.
        return contacts.map { contact ->
            val account = contact.hashes.firstNotNullOfOrNull { index[it] }
            OnePadelContactMatch(contact, account)
        }
    }
}
