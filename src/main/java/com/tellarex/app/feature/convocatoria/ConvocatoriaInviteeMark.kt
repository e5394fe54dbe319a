package com.tellarex.app.feature.convocatoria

/**
 * The state of one invitee's invitation.
 */
enum class ConvocatoriaInviteeMark {
    /**
     * Any mark, of whichever kind, makes isSettled true for that person.
     */
    PENDING,
    DECLINED,
    ALREADY_IN,
}
