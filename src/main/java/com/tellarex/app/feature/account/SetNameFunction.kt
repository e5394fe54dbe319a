/*
 * Adapts an AccountViewModel into a one-argument function that forwards its String to setName.
 */
package com.tellarex.app.feature.account

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetNameFunction(
    receiver: AccountViewModel,
) : FunctionReferenceImpl(1, receiver, AccountViewModel::class.java, "setName", "setName(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AccountViewModel).setName(p1)
}
