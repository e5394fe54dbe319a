package com.tellarex.app.feature.court

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R

/**
 * Empty actions and content are shared single instances, so slots that need nothing can pass these
 * instead of a new empty lambda.
 */
object `ComposableSingletons$CourtScaffoldKt` {
    /** Acciones vacías de la barra. */
    internal val `lambda$1235359164`: @Composable RowScope.() -> Unit = {}

    /** Contenido vacío. */
    internal val `lambda$_1668181569`: @Composable () -> Unit = {}

    /** Icono para editar la configuración de la pista. */
    internal val `lambda$_1669595514`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Edit, stringResource(R.string.court_edit_setup))
    }
}
