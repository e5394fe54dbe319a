package com.tellarex.app.feature.account

import com.tellarex.core.auth.WhatsAppSignInFlow

/** Asks the flow to verify the typed code. */
suspend fun verifyCodeEntry(flow: WhatsAppSignInFlow) {
    // No code is passed here, so it must reach the flow through updateCodeEntry first.
    flow.verify()
}
