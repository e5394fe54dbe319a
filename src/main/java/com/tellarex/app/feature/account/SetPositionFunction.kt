/*
 * Wraps an AccountViewModel as a function that takes a nullable PadelPosition and passes it to
 * setPosition.
 */
package com.tellarex.app.feature.account

import com.tellarex.core.profile.PadelPosition
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetPositionFunction(
    receiver: AccountViewModel,
) : FunctionReferenceImpl(1, receiver, AccountViewModel::class.java, "setPosition", "setPosition(Lcom/tellarex/core/profile/PadelPosition;)V", 0),
    Function1<PadelPosition?, Unit> {
    /**
     * A null position is forwarded unchanged, so setPosition alone decides what an absent position
     * means.
     */
    override fun invoke(p1: PadelPosition?) = (receiver as AccountViewModel).setPosition(p1)
}
