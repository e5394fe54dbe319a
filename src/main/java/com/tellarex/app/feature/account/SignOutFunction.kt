/*
 * Adapts an AccountViewModel into a no-argument function that calls signOut on it.
 */
package com.tellarex.app.feature.account

import kotlin.jvm.internal.FunctionReferenceImpl

private class SignOutFunction(
    receiver: AccountViewModel,
) : FunctionReferenceImpl(0, receiver, AccountViewModel::class.java, "signOut", "signOut()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as AccountViewModel).signOut()
}
