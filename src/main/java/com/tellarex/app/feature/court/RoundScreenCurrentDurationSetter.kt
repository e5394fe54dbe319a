/*
 * Exposes OrganizerSession.setCurrentRoundDuration as an (Int) -> Unit function by delegation.
 */
package com.tellarex.app.feature.court

import com.tellarex.core.organizer.OrganizerSession

private class RoundScreenCurrentDurationSetter(
    val session: OrganizerSession,
) : (Int) -> Unit by (session::setCurrentRoundDuration)
