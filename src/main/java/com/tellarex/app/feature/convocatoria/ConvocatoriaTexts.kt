package com.tellarex.app.feature.convocatoria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun rememberConvocatoriaTexts(): ConvocatoriaTexts {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Keyed on context and configuration, so a locale or configuration change rebuilds the texts
    // instead of keeping stale strings.
    return remember(context, configuration) { ConvocatoriaTexts(context) }
}
