/*
 * Adapts an AccountViewModel into a no-argument function that calls removePhoto on it.
 */
package com.tellarex.app.feature.account

import kotlin.jvm.internal.FunctionReferenceImpl

private class RemovePhotoFunction(
    receiver: AccountViewModel,
) : FunctionReferenceImpl(0, receiver, AccountViewModel::class.java, "removePhoto", "removePhoto()V", 0), Function0<Unit> {
    /**
     * The base class stores the receiver untyped, hence the cast back.
     */
    override fun invoke() = (receiver as AccountViewModel).removePhoto()
}
