package com.tellarex.core.results

/** The Circle's sort orders. */
enum class OnePadelCircleSort(
    val rawValue: String
) {
    BEST_PARTNER("bestPartner"),
    TOUGHEST_RIVAL("toughestRival"),
    TITLES("titles"),
    WIN_RATE("winRate"),
    AVERAGE_PLACE("averagePlace"),
    MOST_FREQUENT("mostFrequent");

    /** Whether the viewer's own row takes part in this sort. */
    val includesViewer: Boolean
        get() = this == TITLES || this == WIN_RATE || this == AVERAGE_PLACE
}
