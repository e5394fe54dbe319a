package com.tellarex.app.feature.account

import com.tellarex.core.auth.WhatsAppSignInFlow

/** Asks the flow to send the verification code again. */
suspend fun resendCode(flow: WhatsAppSignInFlow) {
    // Like the other entry points, this suspends until the flow call returns.
    flow.resend()
}
