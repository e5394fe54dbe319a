/*
 * Keyed string documents, where read returns null for a missing key.
 */
package com.tellarex.core.store

/** Synchronous named-document persistence. */
interface DocumentStore {
    fun read(key: String): String?
    fun write(key: String, value: String)
    fun delete(key: String)
}
