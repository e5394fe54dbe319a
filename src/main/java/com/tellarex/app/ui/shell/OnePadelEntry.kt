package com.tellarex.app.ui.shell

/**
 * The app-root switch: onboarding or the signed pad. Pure data, no Compose.
 */
sealed interface OnePadelEntry {
    /**
     * Onboarding at [step], carrying an [invitation] link to resume, if any.
     */
    data class Welcome(val step: OnePadelWelcomeStep, val invitation: OnePadelIncomingLink?) :
        OnePadelEntry
    /** The signed pad. [confirmingSignIn] marks a sign-in that has just completed. */
    data class Shell(val confirmingSignIn: Boolean) : OnePadelEntry
}
