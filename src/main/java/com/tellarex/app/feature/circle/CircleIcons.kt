package com.tellarex.app.feature.circle

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Material icons the Circle list uses, all from the Rounded family.
 */
object CircleIcons {
    /** Match count. */
    val matches: ImageVector = Icons.Rounded.SportsTennis

    /** Played together (the partner relationship). */
    val together: ImageVector = Icons.Rounded.People

    /** Played against (the rival relationship). */
    val against: ImageVector = Icons.Rounded.SwapHoriz
}
