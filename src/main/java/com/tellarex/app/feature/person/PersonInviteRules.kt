package com.tellarex.app.feature.person

import com.tellarex.core.backend.InviteCandidate

// Candidate-row decision rules for the person detail.
object PersonInviteRules {

    // Resolves how a candidate should render. Organizers can add directly when
    // the list is open and has room. Otherwise a candidate with an account gets
    // "Invite" (or "Sent" once invited); without an account only organizers
    // get "Invite", everyone else gets no action.
    fun action(
        candidate: InviteCandidate,
        hasAccount: Boolean,
        wasInvited: Boolean,
    ): PersonInviteAction? {
        // Roster state comes before any affordance.
        if (candidate.isPersonListed) return PersonInviteAction.IN_LIST
        // Only an organizer with an open, non-full list adds directly; everyone else falls
        // through.
        if (candidate.isOrganizer && candidate.listOpen && candidate.hasRoom)
            return PersonInviteAction.ADD
        if (hasAccount) return if (wasInvited) PersonInviteAction.SENT else PersonInviteAction.INVITE
        // Without an account, wasInvited is ignored, so organizers keep seeing Invite.
        return if (candidate.isOrganizer) PersonInviteAction.INVITE else null
    }
}
