package com.tellarex.app.feature.convocatoria

import android.content.res.Resources
import com.tellarex.app.R

/**
 * The wording behind a convocatoria conflict warning. The count word comes from a string array
 * and the rest of the sentence from string resources.
 */
object ConvocatoriaConflictCopy {

    /** The word from the string array for counts 2 to 5, the plain number otherwise. */
    fun countWord(resources: Resources, count: Int): String {
        // Callers raise counts below two to two, so a count of 0 or 1 reads as the word for two.
        val words = resources.getStringArray(R.array.convocatoria_conflict_count_words)
        // Count n reads words[n - 2], so count 3 uses the second entry and the array needs at
        // least four entries.
        return if (count in 2..5) words[count - 2] else count.toString()
    }

    /** The on-screen headline; the count is at least two. */
    fun headline(resources: Resources, name: String, count: Int): String =
        resources.getString(
            R.string.convocatoria_conflict_headline,
            countWord(resources, maxOf(2, count)),
            name,
        )

    /** The shade title for the conflict notification. */
    fun notificationTitle(resources: Resources): String =
        resources.getString(R.string.convocatoria_conflict_notification_title)

    /** The shade body for the conflict notification. */
    fun notificationBody(resources: Resources, convocatoria: String, name: String, count: Int): String =
        resources.getString(
            R.string.convocatoria_conflict_notification_body,
            convocatoria,
            countWord(resources, maxOf(2, count)),
            name,
        )
}
