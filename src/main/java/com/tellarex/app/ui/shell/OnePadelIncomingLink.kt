/*
 * Closed set of link kinds that incoming URLs are sorted into: sign-in return, invite, guest
 * result token, tournament, friend, and an unsupported fallback that keeps the raw URL.
 */
package com.tellarex.app.ui.shell

import com.tellarex.core.backend.ConvocatoriaInvite

sealed interface OnePadelIncomingLink {
    data class AuthCallback(val url: String) : OnePadelIncomingLink

    data class Invite(val invite: ConvocatoriaInvite) : OnePadelIncomingLink

    data class GuestResult(val token: String) : OnePadelIncomingLink

    data class Tournament(val tournamentId: String) : OnePadelIncomingLink

    data class Friend(val personId: String) : OnePadelIncomingLink

    data class Unsupported(val url: String) : OnePadelIncomingLink
}
