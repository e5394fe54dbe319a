package com.tellarex.app.feature.circle

import com.tellarex.core.results.OnePadelCircleRecord
import com.tellarex.engine.PersonID

/** A single highlight card's content — a rival or a partner plus the stat
 *  that earned the card its spot. */
data class CircleHighlight(
    val kind: Kind,
    val personId: PersonID,
    val name: String,
    val record: OnePadelCircleRecord,
    val count: Int,
    val lastEpochMillis: Long?,
) {
    /**
     * Person plus kind name, so one person holding several cards gets distinct ids, e.g. NEMESIS
     * and BEST_PARTNER.
     */
    val id: String get() = "${personId.rawValue}-$kind"

    /** One of the four highlight slots, each set apart by whether it is a
     *  rival and whether it is favourable. */
    enum class Kind(val isRival: Boolean, val isFavorable: Boolean) {
        /**
         * Each kind has its own pair of flags.
         */
        NEMESIS(isRival = true, isFavorable = false),
        FAVOURITE_RIVAL(isRival = true, isFavorable = true),
        BEST_PARTNER(isRival = false, isFavorable = true),
        WORST_PARTNER(isRival = false, isFavorable = false),
    }
}
