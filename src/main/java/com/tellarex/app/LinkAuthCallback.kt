package com.tellarex.app

/** Completes one externally delivered auth callback. */
internal class LinkAuthCallback(private val container: AppContainer) : (String) -> Unit {
    override fun invoke(link: String) {
        // The delivered link is passed through unchanged; nothing is returned to the caller.
        container.completeAuthCallback(link)
    }
}
