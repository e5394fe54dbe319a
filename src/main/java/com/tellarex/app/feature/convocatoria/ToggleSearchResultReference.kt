/*
 * Carries the same owner, name and signature as ToggleInviteeReference, so both wrap the same
 * toggle method and differ only in class name.
 */
package com.tellarex.app.feature.convocatoria

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound callable reference to [ConvocatoriaInviteViewModel.toggle].
 */
private class ToggleSearchResultReference(receiver: ConvocatoriaInviteViewModel) :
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
     * Friends and search results share the ConvocatoriaInvitee shape, so toggle accepts an entry
     * from either list.
     */
    override fun invoke(p1: ConvocatoriaInvitee) {
        (receiver as ConvocatoriaInviteViewModel).toggle(p1)
    }
}
