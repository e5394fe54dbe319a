/*
 * Holds fixed avatar sizes in dp, one per circle screen context.
 */
package com.tellarex.app.feature.circle

import androidx.compose.ui.unit.dp

/** Circle screen — avatar sizes. */
object CircleAvatarSizes {
    val table = 38.dp
    val row = 40.dp
    val card = 56.dp
    val header = 96.dp
}
