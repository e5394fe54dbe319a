/*
 * Wraps an AccountViewModel as a one-argument function that passes an AuthProvider to
 * useProviderPhoto.
 */
package com.tellarex.app.feature.account

import com.tellarex.core.auth.AuthProvider
import kotlin.jvm.internal.FunctionReferenceImpl

private class UseProviderPhotoFunction(
    receiver: AccountViewModel,
) : FunctionReferenceImpl(1, receiver, AccountViewModel::class.java, "useProviderPhoto", "useProviderPhoto(Lcom/tellarex/core/auth/AuthProvider;)V", 0),
    Function1<AuthProvider, Unit> {
    override fun invoke(p1: AuthProvider) = (receiver as AccountViewModel).useProviderPhoto(p1)
}
