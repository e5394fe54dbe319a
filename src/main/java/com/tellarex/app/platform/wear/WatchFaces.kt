/*
 * Turns engine players into watch identities. Each player is matched to a people-book entry by
 * person ID or, without one, by a unique name. The player is then checked against the user's
 * profile and a set of hidden IDs. The current user takes the photo from the profile, while hidden
 * players lose both photo and landscape asset.
 */
package com.tellarex.app.platform.wear

import com.tellarex.app.ui.components.OnePadelLandscapeKey
import com.tellarex.core.people.OnePadelPeopleBook
import com.tellarex.core.profile.UserProfile
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player
import com.tellarex.watchlink.WatchPlayerIdentity

/** Roster faces resolved from the people book. */
class WatchFaces(
    private val book: OnePadelPeopleBook,
    profile: UserProfile?,
    private val hidden: Set<PersonID>,
) {
    // An empty profile counts as no profile.
    private val profile: UserProfile? = profile.takeUnless { it == null || it.isEmpty }

    fun identity(player: Player): WatchPlayerIdentity {
        val fromEngine = player.personID
        val person =
            if (fromEngine != null) {
                book.person(fromEngine)
            } else {
                // Without an engine ID the name must match exactly one person, and zero or several
                // matches leave person null.
                book.people(player.name).singleOrNull()
            }
        val profile = profile
        val isCurrentUser =
            if (profile != null) {
                if (fromEngine != null) {
                    // IDs are compared case-insensitively here, while the hidden-set lookup below
                    // uses exact equality.
                    fromEngine.rawValue.equals(profile.personID.rawValue, ignoreCase = true)
                } else {
                    player.name.isNotEmpty() && player.name == profile.name
                }
            } else {
                false
            }
        val personID: PersonID? =
            when {
                // For the current user the ID falls back from engine to book match to profile, so
                // the user nearly always gets an asset.
                isCurrentUser -> fromEngine ?: person?.id ?: profile?.personID
                fromEngine != null -> fromEngine
                else -> person?.id
            }
        // The current user is never hidden.
        val isHidden = !isCurrentUser && personID != null && personID in hidden
        val photo =
            when {
                isHidden -> null
                isCurrentUser -> profile?.photoURL
                else -> person?.photoURL
            }
        // The asset key is cut to its first 32 characters, and a player with no resolvable ID gets
        // none.
        val asset = if (isHidden || personID == null) null else OnePadelLandscapeKey.forId(personID.rawValue).take(32)
        return WatchPlayerIdentity(player.name, photo, asset, isCurrentUser)
    }
}
