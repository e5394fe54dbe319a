package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelFriendAccount
import com.tellarex.engine.NameCollator

/**
 * Merges the server answers of several contact sources into one deduplicated friend list.
 * A person who shows up in the answers of more than one source appears in the list only
 * **once**; [OnePadelFriend.sources] lists all sources that matched them.
 */
object OnePadelFriendsMerger {

    /**
     * Merges the server answers of several contact sources into one friend list.
     *
     * Deduplicates per person id (order of the keys = order of appearance). Sources are walked
     * in the order of [OnePadelContactSource.entries]; for the same profile the record seen first
     * wins, and its blank display name, missing photo or missing contact name is filled in from
     * the later record. [OnePadelFriend.sources] follows the order of [OnePadelContactSource.entries].
     * The result is sorted by [OnePadelFriend.displayName] (ties broken by the person id).
     */
    fun merge(
        results: Map<OnePadelContactSource, List<OnePadelFriendAccount>>,
        collator: NameCollator = NameCollator.default,
    ): List<OnePadelFriend> {
        // Person + merged profile + source, in the order of the matches.
        val byId = LinkedHashMap<String, OnePadelFriendAccount>()
        val sources = HashMap<String, MutableSet<OnePadelContactSource>>()
        for (source in OnePadelContactSource.entries) {
            for (account in results[source].orEmpty()) {
                val key = account.personId.rawValue
                // The first record seen keeps its other fields; a later record only fills a blank
                // display name or a null photo or contact name, so once a field is set, later
                // sources never change it.
                byId[key] = byId[key]?.let { existing ->
                    existing.copy(
                        displayName = existing.displayName.ifBlank { account.displayName },
                        photoUrl = existing.photoUrl ?: account.photoUrl,
                        contactName = existing.contactName ?: account.contactName,
                    )
                } ?: account
                // Every key in byId also gets an entry here, so the getValue call below cannot
                // fail.
                sources.getOrPut(key) { LinkedHashSet() } += source
            }
        }
        // Ties on the collated name fall back to the person id, so the order does not depend on
        // which source came first.
        return byId
            .map { (id, account) ->
                OnePadelFriend(
                    account = account,
                    sources = OnePadelContactSource.entries.filter { sources.getValue(id).contains(it) },
                )
            }
            .sortedWith { l, r ->
                collator.compare(l.displayName, r.displayName).takeIf { it != 0 }
                    ?: l.personId.rawValue.compareTo(r.personId.rawValue)
            }
    }

    /**
     * Reduces the matches of one contact source to the unique profiles of the app.
     *
     * If [keepsContactName] is set, the trimmed, non-empty name of the matched contact is
     * kept as the contact name of the profile.
     */
    fun accounts(
        matches: List<OnePadelContactMatch>,
        keepsContactName: Boolean,
    ): List<OnePadelFriendAccount> {
        val seen = mutableSetOf<String>()
        return matches.mapNotNull { match ->
            val account = match.account ?: return@mapNotNull null
            // Only the first match per person is kept; a later match with a different contact name
            // is dropped.
            if (!seen.add(account.personId.rawValue)) return@mapNotNull null
            // A blank contact name becomes null, so merge can fill it from a later source.
            OnePadelFriendAccount(
                personId = account.personId,
                displayName = account.displayName,
                photoUrl = account.photoUrl,
                contactName = if (keepsContactName) match.contact.name.trim().ifEmpty { null } else null,
            )
        }
    }
}
