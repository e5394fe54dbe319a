/*
 * Removes the manual entry when its id is present; otherwise removes the registration, whose id
 * must then be non-null.
 */
package com.tellarex.core.series

class RemoveManualEntryWork(
    private val manualId: String?,
    private val store: ConvocatoriaDetailStore,
    private val registrationId: String?,
) {
    suspend operator fun invoke() {
        if (manualId != null) store.client.removeManualEntry(manualId)
        else store.client.removeRegistration(registrationId!!)
    }
}
