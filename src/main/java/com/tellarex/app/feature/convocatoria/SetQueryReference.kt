/*
 * Presents a view model as a (String) -> Unit value with reflection signature
 * setQuery(Ljava/lang/String;)V, whose call forwards the given text to setQuery.
 */
package com.tellarex.app.feature.convocatoria

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound callable reference to [ConvocatoriaInviteViewModel.setQuery].
 */
private class SetQueryReference(receiver: ConvocatoriaInviteViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        ConvocatoriaInviteViewModel::class.java,
        "setQuery",
        "setQuery(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    /**
     * The string reaches setQuery exactly as given.
     */
    override fun invoke(p1: String) {
        (receiver as ConvocatoriaInviteViewModel).setQuery(p1)
    }
}
