package com.tellarex.engine

import java.lang.reflect.Method
import java.text.Collator
import java.util.Locale

/**
 * A string comparison interface used for sorting names. [standardCompare] also
 * orders digit runs by numeric value, so "Group 2" sorts before "Group 10", like
 * Swift's `localizedStandardCompare`.
 */
interface NameCollator {
    /**
     * Compares two strings with their runs of digits ordered by numeric value
     * (so "2" orders before "10").
     */
    fun standardCompare(lhs: String, rhs: String): Int = approximateStandardCompare(this, lhs, rhs)

    /**
     * Compares two strings case-insensitively. A negative result means [lhs]
     * sorts first, a positive one that [rhs] does, and zero that they tie.
     */
    fun compare(lhs: String, rhs: String): Int

    companion object {
        /**
         * The default collator, resolved once: the ICU one when the runtime
         * exposes it, the JDK's otherwise.
         */
        val default: NameCollator by lazy { icu(Locale.getDefault()) ?: jdk(Locale.getDefault()) }

        /**
         * Builds an ICU-backed collator for the given [locale], or null when no
         * ICU is reachable. Android ships the API as `android.icu`; otherwise
         * `com.ibm.icu` is tried. Reflection keeps the engine free of a hard
         * dependency on either.
         */
        fun icu(locale: Locale): NameCollator? {
            // Android's package is tried first; the first package whose classes and methods all
            // resolve wins, and any reflection or linkage failure moves on to the next.
            for (pkg in listOf("android.icu", "com.ibm.icu")) {
                try {
                    val collatorClass = Class.forName("$pkg.text.Collator")
                    val uCharacterClass = Class.forName("$pkg.lang.UCharacter")
                    val collator = collatorClass
                        .getMethod("getInstance", Locale::class.java)
                        .invoke(null, locale)
                        .also {
                            collatorClass.getMethod("setStrength", Int::class.javaPrimitiveType)
                                .invoke(it, ICU_SECONDARY)
                        }
                    // Comparisons go through the frozen instance, which ICU makes immutable, so
                    // one collator can be shared across threads.
                    val frozen = collatorClass.getMethod("freeze").invoke(collator)
                    val compare = collatorClass.getMethod("compare", String::class.java, String::class.java)
                    val foldCase = uCharacterClass.getMethod(
                        "foldCase", String::class.java, Boolean::class.javaPrimitiveType,
                    )
                    // A null result here only disables numeric collation; plain comparison still
                    // uses ICU.
                    val standard = icuStandard(collatorClass, locale)
                    return object : NameCollator {
                        // Unlike Character.toLowerCase, ICU's foldCase also maps
                        // "ß" to "ss", so "straße" and "strasse" compare equal.
                        override fun compare(lhs: String, rhs: String) =
                            (compare.invoke(
                                frozen,
                                foldCase.invoke(null, lhs, true),
                                foldCase.invoke(null, rhs, true),
                            )) as Int
                        // Falls back to the run-based approximation when ICU's
                        // numeric collation is unavailable.
                        override fun standardCompare(lhs: String, rhs: String) =
                            standard?.invoke(lhs, rhs) ?: approximateStandardCompare(this, lhs, rhs)
                    }
                } catch (_: ReflectiveOperationException) {
                } catch (_: LinkageError) {
                }
            }
            // Null makes the default collator fall back to the JDK one.
            return null
        }

        /** JDK fallback: secondary strength with canonical decomposition over case-folded strings. */
        fun jdk(locale: Locale = Locale.getDefault()): NameCollator {
            val collator = Collator.getInstance(locale)
            collator.strength = Collator.SECONDARY
            collator.decomposition = Collator.CANONICAL_DECOMPOSITION
            return object : NameCollator {
                override fun compare(lhs: String, rhs: String) =
                    jdkCompare(collator, lhs, rhs)
            }
        }

        private fun jdkCompare(collator: Collator, lhs: String, rhs: String): Int =
            collator.compare(lhs.fold(), rhs.fold())

        /**
         * Converts a Swift/Foundation locale identifier such as `en_US` to a
         * [Locale] by turning its underscores into hyphens.
         */
        fun localeFromSwiftIdentifier(identifier: String): Locale =
            Locale.forLanguageTag(identifier.replace('_', '-'))

        /**
         * An ICU collator at the given strength with numeric collation on, so
         * maximal digit runs compare by numeric value ("2" before "10"), frozen
         * and safe to call concurrently.
         */
        private fun icuStandardNumeric(
            collatorClass: Class<*>, locale: Locale, strength: Int,
        ): Any {
            val collator = collatorClass
                .getMethod("getInstance", Locale::class.java)
                .invoke(null, locale)
                .also {
                    collatorClass.getMethod("setStrength", Int::class.javaPrimitiveType)
                        .invoke(it, strength)
                    // setNumericCollation is looked up on the runtime class rather than on
                    // collatorClass, so a collator that lacks it throws here and icuStandard
                    // yields null.
                    it!!::class.java.getMethod("setNumericCollation", Boolean::class.javaPrimitiveType)
                        .invoke(it, true)
                }
            return collatorClass.getMethod("freeze").invoke(collator)!!
        }

        /**
         * Approximates Foundation's `String.localizedStandardCompare`: compares
         * at secondary strength, then at tertiary strength, both with numeric
         * collation on, and finally by code-point order. Returns null when the
         * ICU methods this depends on are unavailable, so callers fall back to
         * the approximation.
         */
        private fun icuStandard(collatorClass: Class<*>, locale: Locale): ((String, String) -> Int)? = try {
            val base = icuStandardNumeric(collatorClass, locale, ICU_SECONDARY)
            val tiebreaker = icuStandardNumeric(collatorClass, locale, ICU_TERTIARY)
            val compare = collatorClass.getMethod("compare", String::class.java, String::class.java);
            { a: String, b: String -> icuStandardCompare(compare, base, tiebreaker, a, b) }
        } catch (_: ReflectiveOperationException) {
            null
        }

        /** Runs one comparison for [icuStandard]. */
        private fun icuStandardCompare(
            compare: java.lang.reflect.Method,
            base: Any,
            tiebreaker: Any,
            a: String,
            b: String,
        ): Int {
            // Secondary strength ignores case, so "a" and "A" tie here and fall through to the
            // tertiary pass.
            val primary = (compare.invoke(base, a, b)) as Int
            if (primary != 0) return primary
            val secondary = (compare.invoke(tiebreaker, a, b)) as Int
            if (secondary != 0) return secondary
            // A final ordinal tiebreak means only identical strings return zero, which keeps
            // sorting deterministic.
            return a.compareTo(b)
        }

        /**
         * A collation that runs unsigned decimal values numerically, used when
         * ICU's numeric collation is unavailable. Splits each string into maximal
         * runs of digits and non-digits and compares run by run, so "Group 2"
         * sorts before "Group 10". Digit runs compare by length then
         * lexicographically once leading zeros are stripped — which orders
         * numeric values correctly without parsing (so arbitrarily long runs
         * can't overflow a Long). Text runs compare via the supplied [collator].
         */
        internal fun approximateStandardCompare(collator: NameCollator, lhs: String, rhs: String): Int {
            // An empty string yields no runs, so it sorts before any non-empty string.
            val lhsRuns = TEXT_AND_NUMBER_RUNS.findAll(lhs).map { it.value }.toList()
            val rhsRuns = TEXT_AND_NUMBER_RUNS.findAll(rhs).map { it.value }.toList()
            for (index in 0 until minOf(lhsRuns.size, rhsRuns.size)) {
                val lhsRun = lhsRuns[index]
                val rhsRun = rhsRuns[index]
                // Runs are never empty, so index 0 is safe. Each run is all digits or all
                // non-digits, so its first character decides its kind.
                val order = if (lhsRun[0].isAsciiDigit() && rhsRun[0].isAsciiDigit()) {
                    // Example: "007" vs "10" becomes "7" vs "10"; the shorter length means 7 sorts
                    // first. "007" and "7" tie here, and an all-zero run trims to "", which sorts
                    // before any nonzero run.
                    val lhsDigits = lhsRun.trimStart('0')
                    val rhsDigits = rhsRun.trimStart('0')
                    if (lhsDigits.length != rhsDigits.length) lhsDigits.length.compareTo(rhsDigits.length)
                    else lhsDigits.compareTo(rhsDigits)
                } else {
                    // A digit run against a text run also goes through the collator.
                    collator.compare(lhsRun, rhsRun)
                }
                if (order != 0) return order
            }
            // A string that runs out first sorts first.
            return lhsRuns.size.compareTo(rhsRuns.size)
        }

        // ICU collator strengths: SECONDARY compares base letters and
        // diacritics; TERTIARY adds case.
        private const val ICU_SECONDARY = 1
        private const val ICU_TERTIARY = 2

        /** Maximal runs of digits and non-digits, for the numeric comparison. */
        private val TEXT_AND_NUMBER_RUNS = Regex("[0-9]+|[^0-9]+")

        private fun Char.isAsciiDigit() = this in '0'..'9'

        /**
         * Uppercasing first turns "ß" into "SS", which then lowercases to "ss", mirroring ICU's
         * foldCase. Locale.ROOT avoids locale-specific rules such as the Turkish dotless i.
         */
        private fun String.fold(): String = uppercase(Locale.ROOT).lowercase(Locale.ROOT)
    }
}
