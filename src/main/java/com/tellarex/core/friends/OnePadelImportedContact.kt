package com.tellarex.core.friends

// Un contacto importado con sus identificadores; `hashes` reúne el
// hash de cada uno.
data class OnePadelImportedContact(
    val id: String,
    val name: String,
    val identifiers: List<OnePadelContactIdentifier>,
) {
    /**
     * Recomputed on every read; keeps identifier order and duplicate hashes.
     */
    val hashes: List<String> get() = identifiers.map { it.hash }
}
