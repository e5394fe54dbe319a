package com.tellarex.core.backend

import java.util.Locale

/**
 * Canonical E.164 ladder + region catalog.
 */
object OnePadelPhoneNumber {

    data class Region(
        val id: String,
        val dialCode: String,
        /** Accepted national-number lengths. */
        val nationalDigits: IntRange,
    ) {
        /** Regional-indicator flag emoji derived from [id]. */
        val flag: String
            get() = buildString {
                for (c in id) {
                    // 0x1F1A5 is regional indicator A (U+1F1E6) minus 'A', so "MX" yields the M
                    // and X indicators; only uppercase A–Z ids form a flag.
                    appendCodePoint(c.code + 0x1F1A5)
                }
            }

        /** Localized country name, or [id] when none is known. */
        fun name(locale: Locale = Locale.getDefault()): String =
            Locale("", id).getDisplayCountry(locale).ifEmpty { id }
    }

    /**
     * Supported regions, Mexico first; the first entry is the fallback of
     * [defaultRegion]. [display] sorts by dial-code length instead.
     *
     * Mexico note: numbers carrying the legacy `521` prefix with 13 digits
     * are normalized to `52` + the 10-digit line.
     */
    val regions: List<Region> = listOf(
        Region("MX", "52", 10..10),
        Region("ES", "34", 9..9),
        Region("US", "1", 10..10),
        Region("AR", "54", 10..11),
        Region("CO", "57", 10..10),
        Region("CL", "56", 9..9),
        Region("PE", "51", 9..9),
    )

    fun region(id: String?): Region? =
        id?.uppercase(Locale.ROOT)?.let { r -> regions.firstOrNull { it.id == r } }

    /** Region matching [regionCode], else the first region (MX). */
    fun defaultRegion(regionCode: String?): Region = region(regionCode) ?: regions[0]

    /** Digits-only canonical form, or null. */
    fun canonical(raw: String): String? {
        var digits = raw.filter { it in '0'..'9' }
        if (digits.startsWith("00")) digits = digits.drop(2)
        // Example: "0052 1 55 1234 5678" becomes "525512345678".
        if (digits.length == 13 && digits.startsWith("521")) {
            digits = "52" + digits.drop(3) // legacy Mexico mobile: 521 + 10 → 52 + 10
        }
        // The length check runs first, so first() never sees an empty string; 15 digits is the
        // E.164 maximum.
        return if (digits.length in 7..15 && digits.first() != '0') digits else null
    }

    /** Region-free entry: the canonical form with a leading `+`. */
    fun e164(raw: String): String? = canonical(raw)?.let { "+$it" }

    fun e164(region: Region, input: String): String? {
        val trimmed = input.trim()
        if (trimmed.startsWith("+") || trimmed.startsWith("00")) return e164(trimmed)
        val digits = trimmed.filter { it in '0'..'9' }
        // Already carries the region dial code with a full national number.
        if (digits.startsWith(region.dialCode)) {
            // A local number that merely begins with the dial code falls through: ES "341234567"
            // leaves 7 national digits, not 9.
            canonical(digits)?.let { c ->
                if (c.startsWith(region.dialCode) &&
                    (c.length - region.dialCode.length) in region.nationalDigits
                ) return "+$c"
            }
        }
        // Strip Mexico's legacy mobile prefixes before stripping national zeros.
        var local = digits
        // This must run before trimStart, which would turn "044" plus 10 digits into 12 digits and
        // reject it.
        if (region.id == "MX") {
            when {
                // 044/045 + 10 digits: strip the 3-digit prefix.
                local.length == 13 && (local.startsWith("044") || local.startsWith("045")) ->
                    local = local.drop(3)
                // 1 + 10 (legacy leading 1).
                local.length == 11 && local.startsWith("1") -> local = local.drop(1)
            }
        }
        local = local.trimStart('0') // local digits are all 0-9, ASCII trim is exact
        if (local.length !in region.nationalDigits) return null
        return canonical(region.dialCode + local)?.let { "+$it" }
    }

    /** Display grouping: `+52 5512345678` — dial-code length decides the split. */
    fun display(e164: String): String {
        // Input that is not a valid number is returned unchanged.
        val canonical = canonical(e164) ?: return e164
        // Longer dial codes are tried first, so a shorter code never takes a number that a longer
        // one also fits.
        val ordered = regions.sortedByDescending { it.dialCode.length }
        val region = ordered.firstOrNull { region ->
            canonical.startsWith(region.dialCode) &&
                (canonical.length - region.dialCode.length) in region.nationalDigits
        }
        return if (region == null) {
            "+$canonical"
        } else {
            "+${region.dialCode} ${canonical.drop(region.dialCode.length)}"
        }
    }
}
