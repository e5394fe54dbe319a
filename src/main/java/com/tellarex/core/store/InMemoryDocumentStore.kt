/*
 * Holds documents in a concurrent map copied from the initial entries, so content lasts only as
 * long as this instance.
 */
package com.tellarex.core.store

import java.util.concurrent.ConcurrentHashMap

class InMemoryDocumentStore(
    initial: Map<String, String> = emptyMap(),
) : DocumentStore {
    private val documents = ConcurrentHashMap(initial)

    override fun read(key: String): String? = documents[key]

    override fun write(key: String, value: String) {
        documents[key] = value
    }

    override fun delete(key: String) {
        documents.remove(key)
    }
}
