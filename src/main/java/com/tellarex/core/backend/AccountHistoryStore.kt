package com.tellarex.core.backend

/**
 * Persistence boundary for one kind of device-held account history.
 */
interface AccountHistoryStore<R> {
    /** The account-wide records this device has seen. */
    val records: List<R>

    /** Persists [records] as those held for [accountId]. */
    fun writeHeld(accountId: String, records: List<R>)

    /** Takes the records held for [accountId]. */
    fun takeHeld(accountId: String): List<R>

    /** The identifier [record] keys on. */
    fun recordId(record: R): String

    /** Restores [records] into the store and returns the result. */
    fun restore(records: List<R>): List<R>

    /** Re-derives the per-person views from the store's current records. */
    fun rebuildPeople()

    /** Clears all account-wide records. */
    fun removeAll()
}
