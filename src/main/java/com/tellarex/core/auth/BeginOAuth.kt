/*
 * Writes the provider's OAuth start URL into the caller's reference.
 */
package com.tellarex.core.auth

import kotlin.jvm.internal.Ref

private suspend fun beginOAuth(
    url: Ref.ObjectRef<String>,
    flow: AuthFlow,
    provider: AuthProvider,
) {
    // Friends access is requested only for Facebook when the flow allows it, so other providers
    // always pass false.
    url.element =
        flow.service.beginOAuth(
            provider = provider,
            asksFacebookFriends = provider == AuthProvider.FACEBOOK && flow.asksFacebookFriends(),
        )
}
