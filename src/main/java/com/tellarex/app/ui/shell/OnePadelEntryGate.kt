package com.tellarex.app.ui.shell

/**
 * Pure decision for what the pad shows. No session and no organizer on court → the welcome flow.
 * Otherwise the pad; `confirmingSignIn` is set when a sign-in has just completed.
 */
object OnePadelEntryGate {

    /**
     * Order matters: a signed-in welcomeInProgress wins over organizerOnCourt, which is only
     * checked afterwards.
     */
    fun entry(
        signedIn: Boolean,
        signInJustCompleted: Boolean,
        waitingLink: OnePadelIncomingLink?,
        signingIn: Boolean,
        organizerOnCourt: Boolean = false,
        welcomeInProgress: Boolean = false,
    ): OnePadelEntry {
        // Only invitation-type links (invite, tournament, guest result) are carried into onboarding.
        val invitation = waitingLink.takeIf { it?.isInvitation() == true }
        // Signed in but onboarding not finished yet: stay on the welcome flow.
        if (signedIn && welcomeInProgress) {
            // An active sign-in takes precedence over profile setup.
            val step = when {
                signingIn -> OnePadelWelcomeStep.SIGN_IN
                else -> OnePadelWelcomeStep.PROFILE_SETUP
            }
            return OnePadelEntry.Welcome(step, invitation)
        }
        // A signed-in user, or a signed-out organizer mid-game on court, goes straight to the shell.
        return if (signedIn || organizerOnCourt) {
            // Only a signed-in user confirms; a signed-out organizer never gets confirmingSignIn,
            // even if signInJustCompleted.
            OnePadelEntry.Shell(confirmingSignIn = signedIn && signInJustCompleted)
        } else {
            // Signed-out without active game: always show the Welcome carousel.
            OnePadelEntry.Welcome(
                if (signingIn) OnePadelWelcomeStep.SIGN_IN else OnePadelWelcomeStep.GLANCE,
                invitation,
            )
        }
    }

    /**
     * No else branch, so a new link type fails to compile until classified here.
     */
    private fun OnePadelIncomingLink.isInvitation() = when (this) {
        is OnePadelIncomingLink.Invite,
        is OnePadelIncomingLink.Tournament,
        is OnePadelIncomingLink.GuestResult,
            -> true
        is OnePadelIncomingLink.Friend,
        is OnePadelIncomingLink.AuthCallback,
        is OnePadelIncomingLink.Unsupported,
            -> false
    }
}
