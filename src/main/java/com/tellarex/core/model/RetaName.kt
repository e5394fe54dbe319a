/*
 * Builds readable names for padel sessions from a start time and a dialect, and recognizes titles
 * that were generated this way so they can be dropped or regenerated. `name` and `short` convert
 * epoch millis in a zone to a Sunday-first weekday and a `TimeOfDay` bucket, then `recurring` or
 * `once` builds a phrase: Spanish dialects use `word` plus a weekday, other catalog dialects go
 * through private per-dialect tables, and the rest get English. `automatic` works the other way,
 * comparing a normalized title against every generated name for each weekday and dialect. `alias`,
 * `stored`, `retitled`, `display` and `record` build on these so that user titles are kept and
 * generated ones are replaced by a fresh name in the requested dialect. The object holds only
 * read-only lookup tables, so the calls share no mutable state.
 */
package com.tellarex.core.model

import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Localized "reta" naming with optional generic local wording.
 *
 * Auto-created occurrence names use the central dialect's informal voice
 * (`pachanga`, `jornada`, or `reta`).
 */
object RetaName {
    /** Weekday (1 = Sunday … 7 = Saturday) → dialect weekday name. */
    fun weekdayName(weekday: Int, dialect: OnePadelDialect): String {
        // Clamping keeps list indexing in range, e.g. 0 becomes 1 (Sunday) and 9 becomes 7
        // (Saturday).
        val index = weekday.coerceIn(1, 7) - 1
        return when {
            // isSpanish is tested before isCatalog, and a dialect that is neither falls back to
            // English day names.
            dialect.isSpanish -> spanishDays[index]
            // getValue throws if a catalog dialect has no entry in catalogDays, so any new catalog
            // dialect needs a day list there.
            dialect.isCatalog -> catalogDays.getValue(dialect)[index]
            else -> englishDays[index]
        }
    }

    /** The canonical central voice for newly generated reta names. */
    fun word(dialect: OnePadelDialect): String = when (dialect) {
        OnePadelDialect.SPAIN -> "Pachanga"
        OnePadelDialect.MEXICO -> "Reta"
        OnePadelDialect.RIOPLATENSE,
        OnePadelDialect.LATIN_AMERICA -> "Jornada"
        OnePadelDialect.ENGLISH -> "Game"
        else -> dialect.term.oneCapitalized
    }

    /** "Pachanga del martes", "Thursday game". */
    fun recurring(weekday: Int, dialect: OnePadelDialect): String {
        val day = weekdayName(weekday, dialect)
        return when {
            // For example, weekday 3 with SPAIN gives "Pachanga del martes".
            dialect.isSpanish -> "${word(dialect)} del $day"
            dialect.isCatalog -> catalogRecurring(weekday, day, dialect)
            else -> "$day game"
        }
    }

    /** "Pachanga del lunes por la noche", "Sunday morning game". */
    fun once(weekday: Int, timeOfDay: TimeOfDay, dialect: OnePadelDialect): String {
        val day = weekdayName(weekday, dialect)
        return when {
            // For example, weekday 2, NIGHT and SPAIN give "Pachanga del lunes por la noche",
            // while RIOPLATENSE gets "a la noche" from TimeOfDay.text.
            dialect.isSpanish -> "${word(dialect)} del $day ${timeOfDay.text(dialect)}"
            dialect.isCatalog -> catalogOnce(weekday, day, timeOfDay.shortText(dialect), dialect)
            else -> "$day ${timeOfDay.text(dialect)} game"
        }
    }

    /** Display name for a stored reta start time (fallback when no custom title). */
    fun name(
        startsAtEpochMillis: Long,
        recurring: Boolean,
        dialect: OnePadelDialect,
        zone: ZoneId = ZoneId.systemDefault()
    ): String {
        val dateTime = Instant.ofEpochMilli(startsAtEpochMillis).atZone(zone)
        // For example, ISO Sunday 7 gives 7 % 7 + 1 = 1, and ISO Saturday 6 gives 7.
        val weekday = dateTime.dayOfWeek.value % 7 + 1 // Monday=1..Sunday=7 → Sunday=1..Saturday=7
        return if (recurring) {
            recurring(weekday, dialect)
        } else {
            // Weekday and hour are both read in the given zone, so the same instant can produce
            // different names in different zones.
            once(weekday, TimeOfDay.of(dateTime.hour, dialect), dialect)
        }
    }

    /** Short name with a capitalized weekday ("Miércoles tarde"). */
    fun short(
        startsAtEpochMillis: Long,
        recurring: Boolean,
        dialect: OnePadelDialect,
        zone: ZoneId = ZoneId.systemDefault()
    ): String {
        val dateTime = Instant.ofEpochMilli(startsAtEpochMillis).atZone(zone)
        val day = weekdayName(dateTime.dayOfWeek.value % 7 + 1, dialect)
            .replaceFirstChar { it.titlecase(Locale.ROOT) }
        // A recurring short name is only the capitalized weekday, e.g. "miércoles" becomes
        // "Miércoles".
        if (recurring) return day
        val timeOfDay = TimeOfDay.of(dateTime.hour, dialect)
        if (dialect.isCatalog) return catalogShort(day, timeOfDay, dialect)
        return "$day ${timeOfDay.shortText(dialect)}"
    }

    /** Keeps an explicit user title, dropping it when it is only a generated name. */
    fun alias(
        title: String?,
        startsAtEpochMillis: Long?,
        recurring: Boolean,
        zone: ZoneId = ZoneId.systemDefault()
    ): String? {
        val trimmed = (title ?: "").trimmingWhitespacesAndNewlines()
        if (trimmed.isEmpty()) return null
        // A title that matches any dialect's generated pattern is dropped whatever the start time
        // is.
        if (automaticKind(trimmed) != null) return null
        // Without a start time there is nothing to compare against, so any remaining non-empty
        // title is kept.
        val date = startsAtEpochMillis ?: return trimmed
        // Names are generated for every dialect with both recurrence flags, so a generated name
        // for this start time is dropped even if it was made in another dialect or with the other
        // flag.
        val generated = OnePadelDialect.entries.flatMap { dialect ->
            listOf(
                name(date, recurring, dialect, zone),
                name(date, false, dialect, zone),
                name(date, true, dialect, zone)
            )
        }
        // Both sides are normalized, so "pachanga del miercoles" still matches "Pachanga del
        // miércoles".
        return if (normalized(trimmed) in generated.map(::normalized)) null else trimmed
    }

    /**
     * Time buckets derived from the local hour, and their wording per dialect.
     */
    enum class TimeOfDay {
        MORNING,
        AFTERNOON,
        NIGHT;

        fun text(dialect: OnePadelDialect): String {
            // Non-Spanish dialects get the bare moment with no "por la" / "a la" article.
            if (!dialect.isSpanish) return shortText(dialect)
            val article = if (dialect == OnePadelDialect.RIOPLATENSE) "a" else "por"
            return "$article la ${shortText(dialect)}"
        }

        fun shortText(dialect: OnePadelDialect): String {
            // Catalog dialects take their wording from catalogMoment; every other non-Spanish
            // dialect gets English.
            if (dialect.isCatalog) return catalogMoment(this, dialect)
            return when (this) {
                MORNING -> if (dialect.isSpanish) "mañana" else "morning"
                AFTERNOON -> if (dialect.isSpanish) "tarde" else "afternoon"
                NIGHT -> if (dialect.isSpanish) "noche" else "night"
            }
        }

        companion object {
            fun of(hour: Int, dialect: OnePadelDialect): TimeOfDay {
                // For example, hour 20 is AFTERNOON for SPAIN but NIGHT elsewhere, and hours 0–4
                // are NIGHT for every dialect.
                val nightStart = if (dialect == OnePadelDialect.SPAIN) 21 else 19
                return when {
                    hour in 5..11 -> MORNING
                    hour in 12 until nightStart -> AFTERNOON
                    else -> NIGHT
                }
            }
        }
    }

    enum class Kind { RECURRING, ONCE }

    /**
     * Weekday uses the Sunday = 1 numbering, and timeOfDay is null for RECURRING matches.
     */
    data class Automatic(
        val kind: Kind,
        val weekday: Int,
        val timeOfDay: TimeOfDay?
    )

    private val spanishDays = listOf(
        "domingo", "lunes", "martes", "miércoles", "jueves", "viernes", "sábado"
    )
    private val englishDays = listOf(
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    )
    /**
     * These keys are compared against normalized titles, so they are written lowercase and
     * unaccented. mapOf keeps insertion order, so "torneo casual" is tried before the shorter
     * "torneo".
     */
    private val legacyWords = mapOf(
        "partida" to "pachanga",
        "torneo casual" to "jornada",
        "torneo" to "jornada"
    )
    /**
     * Applied in addition to legacyWords, so a title starting with "torneo " produces one
     * rewritten variant from each map.
     */
    private val catalogLegacyWords = mapOf(
        "torneo" to "sessione",
        "turnier" to "session",
        "torneio" to "sessao"
    )
    /**
     * Each list is Sunday-first so that it lines up with weekday - 1 in weekdayName.
     */
    private val catalogDays = mapOf(
        OnePadelDialect.ITALIAN to listOf(
            "domenica", "lunedì", "martedì", "mercoledì", "giovedì", "venerdì", "sabato"
        ),
        OnePadelDialect.FRENCH to listOf(
            "dimanche", "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi"
        ),
        OnePadelDialect.GERMAN to listOf(
            "Sonntag", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag"
        ),
        OnePadelDialect.PORTUGUESE_PORTUGAL to listOf(
            "domingo", "segunda", "terça", "quarta", "quinta", "sexta", "sábado"
        ),
        OnePadelDialect.PORTUGUESE_BRAZIL to listOf(
            "domingo", "segunda", "terça", "quarta", "quinta", "sexta", "sábado"
        ),
        OnePadelDialect.ENGLISH_UK to englishDays,
        OnePadelDialect.ENGLISH_AUSTRALIA to englishDays,
        OnePadelDialect.DUTCH to listOf(
            "zondag", "maandag", "dinsdag", "woensdag", "donderdag", "vrijdag", "zaterdag"
        ),
        OnePadelDialect.SWEDISH to listOf(
            "söndag", "måndag", "tisdag", "onsdag", "torsdag", "fredag", "lördag"
        ),
        OnePadelDialect.DANISH to listOf(
            "søndag", "mandag", "tirsdag", "onsdag", "torsdag", "fredag", "lørdag"
        )
    )

    private fun catalogMoment(
        timeOfDay: TimeOfDay,
        dialect: OnePadelDialect
    ): String {
        // Dialects not listed here fall back to the English moments.
        val (morning, afternoon, night) = when (dialect) {
            OnePadelDialect.ITALIAN -> Triple("mattina", "pomeriggio", "sera")
            OnePadelDialect.FRENCH -> Triple("matin", "après-midi", "soir")
            OnePadelDialect.GERMAN -> Triple("vormittag", "nachmittag", "abend")
            OnePadelDialect.PORTUGUESE_PORTUGAL,
            OnePadelDialect.PORTUGUESE_BRAZIL -> Triple("de manhã", "à tarde", "à noite")
            OnePadelDialect.ENGLISH_UK,
            OnePadelDialect.ENGLISH_AUSTRALIA -> Triple("morning", "afternoon", "night")
            OnePadelDialect.DUTCH -> Triple("ochtend", "middag", "avond")
            // These definite forms are used after "på" in catalogOnce. catalogShort uses its own
            // indefinite forms instead.
            OnePadelDialect.SWEDISH -> Triple("morgonen", "eftermiddagen", "kvällen")
            OnePadelDialect.DANISH -> Triple("morgen", "eftermiddag", "aften")
            else -> Triple("morning", "afternoon", "night")
        }
        return when (timeOfDay) {
            TimeOfDay.MORNING -> morning
            TimeOfDay.AFTERNOON -> afternoon
            TimeOfDay.NIGHT -> night
        }
    }

    private fun String.capitalizedFirst(): String =
        replaceFirstChar { it.uppercase(Locale.ROOT) }

    private fun catalogRecurring(
        weekday: Int,
        day: String,
        dialect: OnePadelDialect
    ): String = when (dialect) {
        OnePadelDialect.ITALIAN -> {
            // Only Sunday (weekday 1, "domenica") takes "della", e.g. "Sessione della domenica"
            // versus "Sessione del lunedì".
            val particle = if (weekday == 1) "della" else "del"
            "Sessione $particle $day"
        }
        OnePadelDialect.FRENCH -> "Session du $day"
        OnePadelDialect.GERMAN -> "Session am $day"
        OnePadelDialect.PORTUGUESE_PORTUGAL -> "Mix de $day"
        OnePadelDialect.PORTUGUESE_BRAZIL -> "Sessão de $day"
        OnePadelDialect.ENGLISH_UK,
        OnePadelDialect.ENGLISH_AUSTRALIA -> "$day social"
        OnePadelDialect.DUTCH -> "Toss op $day"
        // For example, "fredag" becomes "Fredagspadel".
        OnePadelDialect.SWEDISH -> "${day.capitalizedFirst()}spadel"
        OnePadelDialect.DANISH -> "Fællesspil $day"
        else -> "$day game"
    }

    private fun catalogOnce(
        weekday: Int,
        day: String,
        moment: String,
        dialect: OnePadelDialect
    ): String = when (dialect) {
        OnePadelDialect.ITALIAN -> {
            val particle = if (weekday == 1) "della" else "del"
            "Sessione $particle $day $moment"
        }
        OnePadelDialect.FRENCH -> "Session du $day $moment"
        // German and Dutch join day and moment with no space, e.g. "Session am Montagabend" and
        // "Toss op maandagavond".
        OnePadelDialect.GERMAN -> "Session am ${day}$moment"
        OnePadelDialect.PORTUGUESE_PORTUGAL -> "Mix de $day $moment"
        OnePadelDialect.PORTUGUESE_BRAZIL -> "Sessão de $day $moment"
        OnePadelDialect.ENGLISH_UK,
        OnePadelDialect.ENGLISH_AUSTRALIA -> "$day $moment social"
        OnePadelDialect.DUTCH -> "Toss op $day$moment"
        OnePadelDialect.SWEDISH -> "${day.capitalizedFirst()}spadel på $moment"
        OnePadelDialect.DANISH -> "Fællesspil $day $moment"
        else -> "$day $moment game"
    }

    /**
     * The day here is already capitalized by short, so German gives "Montagabend" and Dutch gives
     * "Maandagavond".
     */
    private fun catalogShort(
        day: String,
        timeOfDay: TimeOfDay,
        dialect: OnePadelDialect
    ): String = when (dialect) {
        OnePadelDialect.GERMAN,
        OnePadelDialect.DUTCH -> "$day${timeOfDay.shortText(dialect)}"
        // Swedish uses indefinite forms here, e.g. "Fredag kväll", unlike the definite forms in
        // catalogMoment.
        OnePadelDialect.SWEDISH -> when (timeOfDay) {
            TimeOfDay.MORNING -> "$day morgon"
            TimeOfDay.AFTERNOON -> "$day eftermiddag"
            TimeOfDay.NIGHT -> "$day kväll"
        }
        else -> "$day ${timeOfDay.shortText(dialect)}"
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex removes
     * the marks, so "Miércoles" becomes "miercoles". Locale.ROOT keeps lowercasing independent of
     * the device locale.
     */
    private fun normalized(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(COMBINING_MARKS_REGEX, "")
            .lowercase(Locale.ROOT)
            .trimmingWhitespacesAndNewlines()

    private val COMBINING_MARKS_REGEX = Regex("\\p{Mn}+")

    /** Whether a title is automatic and which canonical occurrence it identifies. */
    fun automaticKind(title: String?): Kind? = automatic(title)?.kind

    /** Canonical metadata behind automatic titles in every dialect. */
    fun automatic(title: String?): Automatic? {
        val normalizedTitle = normalized(title ?: "")
        if (normalizedTitle.isEmpty()) return null

        // Variants are the normalized title plus at most one rewrite from each legacy map.
        val variants = buildList {
            add(normalizedTitle)
            listOf(legacyWords, catalogLegacyWords).forEach { mapping ->
                mapping.entries.firstOrNull { normalizedTitle.startsWith("${it.key} ") }?.let {
                    // removePrefix keeps the space after the old word, e.g. "partida del lunes"
                    // becomes "pachanga" + " del lunes".
                    add(it.value + normalizedTitle.removePrefix(it.key))
                }
            }
        }

        // The search runs over variant, then weekday, then dialect, testing the recurring name
        // before the three once names. The first match returns, and the dialect that matched is
        // not reported.
        variants.forEach { variant ->
            for (weekday in 1..7) {
                OnePadelDialect.entries.forEach { dialect ->
                    if (normalized(recurring(weekday, dialect)) == variant) {
                        return Automatic(Kind.RECURRING, weekday, null)
                    }
                    TimeOfDay.entries.firstOrNull {
                        normalized(once(weekday, it, dialect)) == variant
                    }?.let { return Automatic(Kind.ONCE, weekday, it) }
                }
            }
        }
        return null
    }

    /** Returns the custom title if there is one; otherwise the generated display name. */
    fun stored(
        alias: String?,
        startsAtEpochMillis: Long,
        recurring: Boolean,
        dialect: OnePadelDialect,
        zone: ZoneId = ZoneId.systemDefault()
    ): String = alias(alias, startsAtEpochMillis, recurring, zone)
        ?: name(startsAtEpochMillis, recurring, dialect, zone)

    /**
     * Recomputes a stored reta title, keeping an intentionally custom name and
     * regenerating automatic names in the given dialect: the day alone for a
     * recurrence, day plus time for one-time.
     */
    fun retitled(
        storedTitle: String?,
        startsAtEpochMillis: Long,
        recurring: Boolean,
        dialect: OnePadelDialect,
        zone: ZoneId = ZoneId.systemDefault()
    ): String = stored(
        alias(storedTitle, startsAtEpochMillis, recurring, zone),
        startsAtEpochMillis,
        recurring,
        dialect,
        zone
    )

    /**
     * The name is always the generated or fallback text, and alias is set only when a custom title
     * survives alias().
     */
    data class Display(val name: String, val alias: String?)

    /** Without a start time, shows the trimmed title or the dialect's word. */
    fun display(
        title: String?,
        startsAtEpochMillis: Long?,
        recurring: Boolean,
        dialect: OnePadelDialect,
        zone: ZoneId = ZoneId.systemDefault()
    ): Display {
        // Without a start time no name can be generated, so the trimmed title is shown, or word()
        // if the title is blank, and there is no alias.
        if (startsAtEpochMillis == null) {
            val trimmed = (title ?: "").trimmingWhitespacesAndNewlines()
            val name = trimmed.ifEmpty { word(dialect) }
            return Display(name, null)
        }
        return Display(
            name = name(startsAtEpochMillis, recurring, dialect, zone),
            alias = alias(title, startsAtEpochMillis, recurring, zone)
        )
    }

    /** Regenerates automatic titles in the dialect; otherwise displays the title as a one-time reta. */
    fun record(
        title: String?,
        dateEpochMillis: Long,
        dialect: OnePadelDialect,
        zone: ZoneId = ZoneId.systemDefault()
    ): Display {
        // Automatic titles are rebuilt from the weekday and time they encode, not from
        // dateEpochMillis. For example, "Partida del martes" matches through the legacy rewrite as
        // weekday 3, and in MEXICO it becomes "Reta del martes".
        automatic(title)?.let { automatic ->
            val timeOfDay = automatic.timeOfDay
            // Any result that is not ONCE with a known time is rebuilt as recurring, and automatic
            // never returns ONCE without a time.
            val refreshed = if (automatic.kind == Kind.ONCE && timeOfDay != null) {
                once(automatic.weekday, timeOfDay, dialect)
            } else {
                recurring(automatic.weekday, dialect)
            }
            return Display(refreshed, null)
        }
        // A title that is not automatic is always shown as a one-time session here, whatever the
        // stored recurrence.
        return display(title, dateEpochMillis, recurring = false, dialect, zone)
    }
}
