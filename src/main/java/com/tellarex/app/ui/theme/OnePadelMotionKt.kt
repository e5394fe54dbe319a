@file:JvmName("OnePadelMotionKt")

package com.tellarex.app.ui.theme

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * True when the system "remove animations" accessibility setting is on
 * (animator duration scale is 0).
 */
@Composable
public fun rememberReduceMotion(): Boolean {
    val context = LocalContext.current
    // Read once per context and not re-read while the same context stays in composition.
    return remember(context) {
        // A missing setting falls back to 1f, which counts as animations on.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}
