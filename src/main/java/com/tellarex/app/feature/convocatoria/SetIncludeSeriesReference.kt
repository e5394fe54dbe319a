/*
 * Presents a view model as a (Boolean) -> Unit value, recorded for reflection as
 * setIncludeSeries(Z)V, whose call passes its flag to setIncludeSeries.
 */
package com.tellarex.app.feature.convocatoria

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound callable reference to [ConvocatoriaInviteViewModel.setIncludeSeries].
 */
private class SetIncludeSeriesReference(receiver: ConvocatoriaInviteViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        ConvocatoriaInviteViewModel::class.java,
        "setIncludeSeries",
        "setIncludeSeries(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * p1 is forwarded unchanged to the cast receiver.
     */
    override fun invoke(p1: Boolean) {
        (receiver as ConvocatoriaInviteViewModel).setIncludeSeries(p1)
    }
}
