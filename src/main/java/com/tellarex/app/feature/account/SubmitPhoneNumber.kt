package com.tellarex.app.feature.account

import com.tellarex.core.auth.WhatsAppSignInFlow

/** Submits the current phone number to the flow. */
suspend fun submitPhoneNumber(flow: WhatsAppSignInFlow) {
    // No number is passed here; the flow submits the number it already holds.
    flow.submit()
}
