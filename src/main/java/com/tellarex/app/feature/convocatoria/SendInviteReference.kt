/*
 * Presents a view model as a zero-argument function whose reflection metadata names send()V and
 * whose call runs send.
 */
package com.tellarex.app.feature.convocatoria

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound callable reference to [ConvocatoriaInviteViewModel.send].
 */
private class SendInviteReference(receiver: ConvocatoriaInviteViewModel) :
    FunctionReferenceImpl(0, receiver, ConvocatoriaInviteViewModel::class.java, "send", "send()V", 0),
    () -> Unit {
    /**
     * Casts the receiver stored at construction back to the view model.
     */
    override fun invoke() {
        (receiver as ConvocatoriaInviteViewModel).send()
    }
}
