package com.tellarex.core.friends

/**
 * Imports the user's contacts.
 */
interface OnePadelContactsImporting {
    /**
     * Each contact's hashes are what OnePadelContactMatcher sends and joins on.
     */
    suspend fun importContacts(): List<OnePadelImportedContact>
}
