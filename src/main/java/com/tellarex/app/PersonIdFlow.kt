/*
 * Maps nullable profiles to person ids through PersonIdFlowCollector, where missing or empty
 * profiles become null; each collect re-collects the source.
 */
package com.tellarex.app

import com.tellarex.core.profile.UserProfile
import com.tellarex.engine.PersonID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PersonIdFlow(
    private val source: Flow<UserProfile?>,
) : Flow<PersonID?> {
    override suspend fun collect(collector: FlowCollector<PersonID?>) {
        source.collect(PersonIdFlowCollector(collector))
    }
}
