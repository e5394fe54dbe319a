package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelDirectoryMatch

/** An imported contact + the ONEP account it matched, or null for a plain contact. */
data class OnePadelContactMatch(
    val contact: OnePadelImportedContact,
    val account: OnePadelDirectoryMatch?,
) {
    /**
     * True when the directory returned a row for one of the contact's hashes.
     */
    val hasAccount: Boolean get() = account != null
}
