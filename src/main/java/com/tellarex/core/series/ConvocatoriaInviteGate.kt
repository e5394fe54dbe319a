package com.tellarex.core.series

/**
 * Decide si se muestran las acciones de invitar y compartir enlace.
 */
object ConvocatoriaInviteGate {
    /**
     * Solo se puede invitar con sesión iniciada y en una serie programada.
     */
    fun canInvite(
        isOrganizer: Boolean,
        invitesOrganizerOnly: Boolean,
        isFollowing: Boolean,
        hasPlace: Boolean,
        isAuthenticated: Boolean,
        isScheduled: Boolean,
    ): Boolean {
        // Authentication and schedule come first and override organizer status.
        if (!isAuthenticated) return false
        if (!isScheduled) return false
        // Solo-organizador: quien no organiza no invita.
        if (invitesOrganizerOnly && !isOrganizer) return false
        // Quien no organiza necesita seguir la serie o tener plaza.
        if (!isOrganizer && !isFollowing && !hasPlace) return false
        // Reached only by the organizer, or by a follower or place holder when invites are open.
        return true
    }

    /** Disponible para el organizador o cuando la invitación no es exclusiva del organizador. */
    fun canShareLink(isOrganizer: Boolean, invitesOrganizerOnly: Boolean): Boolean =
        isOrganizer || !invitesOrganizerOnly
}
