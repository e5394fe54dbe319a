package com.tellarex.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The "name conflict" mark: the rounded Material warning icon together with
 * the warning status kind.
 */
object OnePadelNameConflictMark {
    /**
     * As a getter, this reads Icons.Rounded.Warning on every access instead of storing it.
     */
    val icon: ImageVector get() = Icons.Rounded.Warning
    val kind: OnePadelStatusKind = OnePadelStatusKind.Warning
}
