/*
 * Maps a device locale to one of fifteen regional dialects, and each dialect supplies its language
 * tag, ordinal suffix and organizer terms. `of` picks a dialect from the locale's language first
 * and then from its region. `catalog` offers the dialects that are neither Spanish nor plain US
 * English for a manual picker.
 */
package com.tellarex.core.model

import java.util.Locale

/**
 * Regional language/dialect variants.
 *
 * Derive the baseline from the device locale; expose the catalog set for a manual picker.
 */
enum class OnePadelDialect {
    MEXICO,
    SPAIN,
    RIOPLATENSE,
    LATIN_AMERICA,
    ENGLISH,
    ITALIAN,
    FRENCH,
    GERMAN,
    PORTUGUESE_PORTUGAL,
    PORTUGUESE_BRAZIL,
    ENGLISH_UK,
    ENGLISH_AUSTRALIA,
    DUTCH,
    SWEDISH,
    DANISH;

    val isSpanish: Boolean
        get() = when (this) {
            MEXICO, SPAIN, RIOPLATENSE, LATIN_AMERICA -> true
            else -> false
        }

    /**
     * ENGLISH_UK and ENGLISH_AUSTRALIA count as catalog dialects, while ENGLISH and the four
     * Spanish dialects do not.
     */
    val isCatalog: Boolean
        get() = this != ENGLISH && !isSpanish

    /** RFC 5646 tag, regional where meaningful. */
    val defaultLanguageTag: String
        get() = when (this) {
            MEXICO -> "es-MX"
            SPAIN -> "es-ES"
            RIOPLATENSE -> "es-AR"
            LATIN_AMERICA -> "es-419"
            ENGLISH -> "en-US"
            ITALIAN -> "it-IT"
            FRENCH -> "fr-FR"
            GERMAN -> "de-DE"
            PORTUGUESE_PORTUGAL -> "pt-PT"
            PORTUGUESE_BRAZIL -> "pt-BR"
            ENGLISH_UK -> "en-GB"
            ENGLISH_AUSTRALIA -> "en-AU"
            DUTCH -> "nl-NL"
            SWEDISH -> "sv-SE"
            DANISH -> "da-DK"
        }

    /** Regional ordinal suffix appended after a number; null when none. */
    fun ordinalSuffix(n: Int): String? = when (this) {
        ITALIAN, PORTUGUESE_PORTUGAL, PORTUGUESE_BRAZIL -> "º"
        FRENCH -> if (n == 1) "er" else "e"
        GERMAN, DANISH -> "."
        DUTCH -> "e"
        // ":a" goes only after a last digit of 1 or 2 outside 11 and 12. For example, 21 has
        // remainders 1 and 21, so it gets ":a", while 12 gets ":e".
        SWEDISH -> if (n % 10 in 1..2 && n % 100 !in 11..12) ":a" else ":e"
        // The 11–13 check comes before the last-digit check, so 112 gets "th" while 22 gets "nd".
        ENGLISH_UK, ENGLISH_AUSTRALIA ->
            if (n % 100 in 11..13) "th"
            else when (n % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
        else -> null
    }

    /** Regional organizer labels for one and many sessions. */
    val term: OnePadelTerm
        get() = when (this) {
            MEXICO -> OnePadelTerm(one = "reta", many = "retas")
            SPAIN -> OnePadelTerm(one = "pachanga", many = "pachangas")
            RIOPLATENSE, LATIN_AMERICA -> OnePadelTerm(one = "jornada", many = "jornadas")
            ENGLISH -> OnePadelTerm(one = "session", many = "sessions")
            ITALIAN -> OnePadelTerm(one = "sessione", many = "sessioni")
            FRENCH -> OnePadelTerm(one = "session", many = "sessions")
            GERMAN -> OnePadelTerm(one = "Session", many = "Sessions")
            PORTUGUESE_PORTUGAL -> OnePadelTerm(one = "mix", many = "mixes")
            PORTUGUESE_BRAZIL -> OnePadelTerm(one = "sessão", many = "sessões")
            ENGLISH_UK, ENGLISH_AUSTRALIA -> OnePadelTerm(one = "social", many = "socials")
            DUTCH -> OnePadelTerm(one = "toss", many = "tossen")
            SWEDISH -> OnePadelTerm(one = "padelträff", many = "padelträffar")
            DANISH -> OnePadelTerm(one = "fællesspil", many = "fællesspil")
        }

    companion object {
        /** Dialect for a device [locale]; falls back to [ENGLISH]. */
        fun of(locale: Locale): OnePadelDialect {
            // Uppercasing with the root locale lets lowercase country codes match the sets. An
            // empty country falls to each language's default branch, for example SPAIN for "es".
            val region = locale.country.uppercase(Locale.ROOT)
            return when (locale.language) {
                "es" -> when (region) {
                    "MX" -> MEXICO
                    in rioplatense -> RIOPLATENSE
                    in latinAmerica -> LATIN_AMERICA
                    else -> SPAIN
                }
                "it" -> ITALIAN
                "fr" -> FRENCH
                "de" -> GERMAN
                "pt" -> if (region == "BR") PORTUGUESE_BRAZIL else PORTUGUESE_PORTUGAL
                "en" -> when (region) {
                    "GB", "IE", "AE" -> ENGLISH_UK
                    "AU" -> ENGLISH_AUSTRALIA
                    else -> ENGLISH
                }
                "nl" -> DUTCH
                "sv" -> SWEDISH
                "da" -> DANISH
                else -> ENGLISH
            }
        }

        /**
         * Recomputed on each access in declaration order, this gives the ten dialects from ITALIAN
         * through DANISH.
         */
        val catalog: List<OnePadelDialect> get() = entries.filter { it.isCatalog }

        private val rioplatense = setOf("AR", "UY", "PY")
        /**
         * Because "US" and "BR" are listed, es-US and es-BR map to LATIN_AMERICA. "419" matches
         * locales tagged es-419.
         */
        private val latinAmerica = setOf(
            "419", "BO", "BR", "BZ", "CL", "CO", "CR", "CU", "DO", "EC", "GT", "HN", "NI", "PA",
            "PE", "PR", "SV", "US", "VE",
        )
    }
}
