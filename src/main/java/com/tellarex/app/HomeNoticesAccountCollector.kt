package com.tellarex.app

import com.tellarex.core.notices.HomeNoticesSource
import kotlinx.coroutines.flow.FlowCollector

/** Forwards account changes to the notices source. */
internal class HomeNoticesAccountCollector(private val source: HomeNoticesSource) :
    FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Unlike the other account collectors, this one passes the new user id along.
        source.accountChanged(value)
    }
}
