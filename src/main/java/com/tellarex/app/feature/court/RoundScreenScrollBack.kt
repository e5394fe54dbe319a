/*
 * Exposes OrganizerSession.scrollBack as a no-argument function by delegation.
 */
package com.tellarex.app.feature.court

import com.tellarex.core.organizer.OrganizerSession

private class RoundScreenScrollBack(
    val session: OrganizerSession,
) : () -> Unit by (session::scrollBack)
