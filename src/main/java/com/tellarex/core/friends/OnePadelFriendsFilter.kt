package com.tellarex.core.friends

import com.tellarex.core.results.OnePadelCircleSort

/** How the People list is filtered. [sort] is the circle sort a filter applies; [ALL] has none. */
enum class OnePadelFriendsFilter(val rawValue: String, val sort: OnePadelCircleSort?) {
    /**
     * ALL has no sort, so code that reads sort must handle null.
     */
    ALL("all", null),
    BEST_PARTNER("bestPartner", OnePadelCircleSort.BEST_PARTNER),
    TOUGHEST_RIVAL("toughestRival", OnePadelCircleSort.TOUGHEST_RIVAL),
    MOST_FREQUENT("mostFrequent", OnePadelCircleSort.MOST_FREQUENT),
}
