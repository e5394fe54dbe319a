/*
 * Checks the emailed code with the service call for the state's purpose. Sign-in and sign-up end
 * the flow with the returned session, while recovery moves on to the new-password step.
 */
package com.tellarex.core.auth

import kotlinx.coroutines.flow.update

private suspend fun verifyCode(
    current: AuthFlow.State,
    flow: AuthFlow,
) {
    // If a service call throws, the state stays as it was, because every update comes after the
    // call.
    when (current.codePurpose) {
        AuthFlow.CodePurpose.SIGN_IN ->
            flow.complete(
                flow.service.verifyEmailCode(current.emailInput, current.codeInput, current.phoneInput),
            )
        AuthFlow.CodePurpose.SIGN_UP -> {
            val verifiedProfile =
                flow.service.verifySignupCode(
                    email = current.emailInput,
                    code = current.codeInput,
                )
            // The confirm-password field is cleared before the session goes to complete.
            flow.mutableState.update { it.copy(confirmPassword = "") }
            flow.complete(verifiedProfile)
        }
        AuthFlow.CodePurpose.RECOVERY -> {
            // The recovery session is kept on the flow instead of being completed.
            flow.recoverySession = flow.service.verifyRecoveryCode(current.emailInput, current.codeInput)
            // Both password fields are cleared, so the new-password step starts empty.
            flow.mutableState.update { it.copy(step = AuthFlow.Step.NEW_PASSWORD, newPassword = "", confirmPassword = "") }
        }
    }
}
