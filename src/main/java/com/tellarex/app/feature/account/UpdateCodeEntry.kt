package com.tellarex.app.feature.account

import com.tellarex.core.auth.WhatsAppSignInFlow

/** Hands the typed verification code to the flow. */
suspend fun updateCodeEntry(flow: WhatsAppSignInFlow, raw: String) {
    // The raw text is passed on exactly as typed; nothing here trims or validates it.
    flow.updateCode(raw)
}
