package com.tellarex.app.platform.openretas

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

import com.tellarex.app.rememberAppContainer
import com.tellarex.core.series.OpenRetasLocator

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

/**
 * [OpenRetasLocator] from the device's coarse location. Without the permission it asks for it
 * through [OpenRetasPermissionHost] and waits for the answer; the place's city comes from the
 * system geocoder when it has one.
 */
class AndroidOpenRetasLocator(private val context: Context) : OpenRetasLocator {
    private val asking = MutableStateFlow<CompletableDeferred<Boolean>?>(null)

    /** The permission request waiting for the user's answer, or null. */
    val pendingPermission: StateFlow<CompletableDeferred<Boolean>?> = asking.asStateFlow()

    /** The user's answer to the pending request. */
    fun permissionAnswered(granted: Boolean) {
        asking.value?.complete(granted)
        asking.value = null
    }

    override suspend fun locate(): OpenRetasLocator.Result {
        if (!granted()) {
            val answer = asking.updateAndGet { it ?: CompletableDeferred() }!!
            if (!answer.await()) return OpenRetasLocator.Result.Denied
        }
        val location = lastLocation() ?: return OpenRetasLocator.Result.Unavailable
        return OpenRetasLocator.Result.Found(
            latitude = location.latitude,
            longitude = location.longitude,
            approximate = true,
            cityName = cityName(location),
        )
    }

    private fun granted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** The most recent fix any provider holds. */
    @Suppress("MissingPermission")
    private fun lastLocation(): Location? {
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        return manager.getProviders(true)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    @Suppress("DEPRECATION")
    private suspend fun cityName(location: Location): String? = withContext(Dispatchers.IO) {
        if (!Geocoder.isPresent()) return@withContext null
        runCatching {
            Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()?.locality
        }.getOrNull()
    }
}
