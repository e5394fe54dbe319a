package com.tellarex.core.friends

import com.tellarex.core.backend.OnePadelPhoneNumber
import java.security.MessageDigest

/**
 * Normalises and SHA-256 hashes a phone/email locally.
 */
object OnePadelContactHasher {

    /** Normalised email (lowercased/trimmed) or null if invalid. */
    fun normalizedEmail(raw: String): String? {
        val e = raw.trim().lowercase()
        // Only an '@' and at least three characters are required, so "a@b" passes.
        return if (e.contains('@') && e.length >= 3) e else null
    }

    /** Normalised phone to E.164-ish (keeps a leading +, digits only) or null if too short. */
    fun normalizedPhone(raw: String): String? {
        val trimmed = raw.trim()
        val hadPlus = trimmed.startsWith("+")
        val digits = trimmed.filter { it.isDigit() }
        // Common manual form: access code first ("0091 ..."); drop the "00".
        val rest = if (trimmed.startsWith("00")) digits.drop(2) else digits
        // Fewer than 6 digits (after any "00") counts as too short and gives null.
        if (rest.length < 6) return null
        // Strip the spurious Mexico mobile "1" after the access code (+52 1 ... = +52 ...).
        val normalizedRest = if (rest.length == 13 && rest.startsWith("521")) {
            "52" + rest.drop(3)
        } else {
            rest
        }
        // With no "+" or "00" the digits come back bare, and identifiers() then tries a regional
        // E.164 form.
        return if (hadPlus || trimmed.startsWith("00")) "+$normalizedRest" else rest
    }

    fun identifier(email: String): OnePadelContactIdentifier? =
        normalizedEmail(email)?.let { OnePadelContactIdentifier(OnePadelContactIdentifier.Kind.EMAIL, hash(it)) }

    /**
     * Phone identifiers: the normalised number, plus its E.164 form for [regionCode]
     * when the number has no country code.
     */
    fun identifiers(phone: String, regionCode: String?): List<OnePadelContactIdentifier> {
        val base = normalizedPhone(phone) ?: return emptyList()
        val candidates = mutableListOf(base)
        if (!base.startsWith("+")) {
            val region = OnePadelPhoneNumber.region(regionCode)
            if (region != null) {
                // This resolves the raw input rather than the normalised digits.
                val resolved = OnePadelPhoneNumber.e164(region, phone)
                // A duplicate is skipped, so each phone gives at most two identifiers.
                if (resolved != null && resolved !in candidates) candidates.add(resolved)
            }
        }
        return candidates.map { OnePadelContactIdentifier(OnePadelContactIdentifier.Kind.PHONE, hash(it)) }
    }

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 bytes.
     */
    fun hash(normalized: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray(Charsets.UTF_8))
        // "%02x" turns each byte into two hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
