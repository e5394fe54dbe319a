package com.tellarex.app.feature.circle

import androidx.compose.runtime.DisposableEffectResult

/** Detaches the Google authorizer when the sheet leaves composition. */
private class FriendsSearchDisposable(private val vm: FriendsSearchViewModel) : DisposableEffectResult {
    /**
     * Runs each time the sheet leaves; the view model can outlive it.
     */
    override fun dispose() = vm.googleAuthorizer.detach()
}
