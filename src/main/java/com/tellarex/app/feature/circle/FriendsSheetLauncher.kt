package com.tellarex.app.feature.circle

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

/** Hands the sheet the launcher's launch as a plain function. */
private class FriendsSheetLauncher(
    private val launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) : (IntentSenderRequest) -> Unit {
    override fun invoke(request: IntentSenderRequest) {
        // The result comes back through the launcher's own callback, not from this call.
        launcher.launch(request)
    }
}
