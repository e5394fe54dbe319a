package com.tellarex.app

/** Routes an incoming callback by presence of `code` or `error` query items. */
internal suspend fun AppContainer.completeAuthCallback(names: List<String>, url: String) {
    // An `error` item also routes to OAuth, so provider failures are handled there, not as magic
    // links.
    if (names.contains("code") || names.contains("error")) {
        authFlow.completeOAuth(url)
    } else {
        authFlow.completeEmailMagicLink(url)
    }
}
