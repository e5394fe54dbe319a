package com.tellarex.app

import com.tellarex.core.profile.UserProfile
import com.tellarex.engine.PersonID
import kotlinx.coroutines.flow.FlowCollector

/**
 * Null is forwarded rather than filtered, so downstream sees the id disappear.
 */
class PersonIdFlowCollector(
    private val downstream: FlowCollector<PersonID?>,
) : FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) {
        // A missing or empty profile yields no person id.
        downstream.emit(value?.takeIf { !it.isEmpty }?.personID)
    }
}
