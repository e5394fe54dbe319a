package com.tellarex.app.ui.components

import java.security.MessageDigest

/**
 * The shared key a procedural avatar landscape is drawn from, so every place
 * that shows an avatar draws the same landscape for the same id. The draw key
 * is always this hash, never the raw id.
 */
object OnePadelLandscapeKey {
    /**
     * Key for [id]: SHA-256 hex of the prefixed, lowercased id.
     */
    fun forId(id: String): String = sha256Hex("onepadel-avatar:" + id.lowercase())

    /**
     * Lowercase hex SHA-256 of [text] encoded as UTF-8.
     */
    internal fun sha256Hex(text: String): String = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
