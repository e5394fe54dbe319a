package com.tellarex.app.feature.convocatoria

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import java.util.Locale

/** Devuelve el locale principal de la configuración actual. */
internal object OnePadelLocale {
    /**
     * Reading LocalConfiguration inside composition makes callers recompose when the locale list
     * changes.
     */
    @Composable fun current(): Locale = LocalConfiguration.current.locales[0]
}
