/*
 * Turns numbers into short display labels: signed integers, rounded percentages and one-decimal
 * strings in US format.
 */
package com.tellarex.app.ui.format

import java.util.Locale

/** Signed label: "+35" / "−10" / "0". */
fun signed(value: Int): String = when {
    value > 0 -> "+$value"
    // Prints the magnitude after the Unicode minus sign instead of a hyphen, so -10 becomes "−10".
    value < 0 -> "\u2212${-value}"
    else -> "0"
}

/** Percentage label: "60 %". */
fun percent(rate: Double): String = "${Math.round(rate * 100.0)} %"

/** One-decimal label: "3.5". */
fun decimal(value: Double): String = "%.1f".format(Locale.US, value)
