/*
 * Presents a view model as a (ConvocatoriaInvitee) -> Unit value that names toggle in its
 * reflection signature, so a caller passes the whole invitee rather than only its personId.
 */
package com.tellarex.app.feature.convocatoria

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound callable reference to [ConvocatoriaInviteViewModel.toggle].
 */
private class ToggleInviteeReference(receiver: ConvocatoriaInviteViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        ConvocatoriaInviteViewModel::class.java,
        "toggle",
        "toggle(Lcom/tellarex/app/feature/convocatoria/ConvocatoriaInvitee;)V",
        0,
    ),
    (ConvocatoriaInvitee) -> Unit {
    /**
     * Forwards p1 to toggle on the cast receiver.
     */
    override fun invoke(p1: ConvocatoriaInvitee) {
        (receiver as ConvocatoriaInviteViewModel).toggle(p1)
    }
}
