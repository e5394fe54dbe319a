package com.tellarex.app.platform.openretas

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.tellarex.app.rememberAppContainer

/**
 * Launches the ACCESS_COARSE_LOCATION runtime prompt on demand.
 * Observes [AndroidOpenRetasLocator.pendingPermission] and registers the
 * activity-result launcher; does nothing when the app's locator is not an
 * [AndroidOpenRetasLocator].
 */
@Composable
fun OpenRetasPermissionHost() {
    val container = rememberAppContainer()
    // Returns before any launcher is registered when the locator is another implementation, so no
    // prompt can ever be shown for it.
    val locator = container.openRetasLocator as? AndroidOpenRetasLocator ?: return
    val pending by locator.pendingPermission.collectAsStateWithLifecycle()
    // Remembered per locator so the launcher keeps one stable callback across recompositions; the
    // user's answer goes back to the locator.
    val onResult = remember(locator) { { granted: Boolean -> locator.permissionAnswered(granted) } }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = onResult,
    )

    // Keyed on pending: a new request restarts the effect, and a null value launches nothing.
    LaunchedEffect(pending) {
        // `launch` inside LaunchedEffect so the prompt is shown exactly once
        // per pending request, never re-fired on recomposition.
        if (pending != null) {
            launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }
}
