package com.tellarex.core.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Code-exchange PKCE and the nonces that travel with each provider.
 */
object Pkce {

    private val random = SecureRandom()

    /**
     * A fresh high-entropy verifier: 32 random bytes, base64url-encoded without padding
     * (43 characters).
     */
    fun codeVerifier(): String {

        val bytes = ByteArray(32).also(random::nextBytes)

        // 32 bytes give 43 characters, inside PKCE's 43 to 128 character range.
        return base64Url(bytes)
    }

    /** The S256 challenge for [verifier]: unpadded base64url of its SHA-256. */
    fun codeChallenge(verifier: String): String =

        base64Url(sha256(verifier.encodeToByteArray()))

    /** A raw nonce of [length] characters drawn at random from a URL-safe alphabet. */
    fun randomNonce(length: Int = 32): String {

        val characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVXYZabcdefghijklmnopqrstuvwxyz-._"

        // A length of zero or less yields an empty string.
        return buildString {
            repeat(length) {
                // nextInt(bound) picks each character uniformly, with no modulo bias.
                append(characters[random.nextInt(characters.length)])
            }
        }
    }

    /** The lowercase hex-encoded SHA-256 of a raw nonce. */
    fun hashedNonce(rawNonce: String): String =

        sha256(rawNonce.encodeToByteArray()).joinToString(separator = "") {
            "%02x".format(it.toInt() and 0xFF)
        }

    /**
     * Each call gets a new digest, because MessageDigest instances are not thread-safe.
     */
    private fun sha256(bytes: ByteArray): ByteArray =

        MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun base64Url(bytes: ByteArray): String =

        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
