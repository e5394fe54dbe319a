/*
 * Defines the fixed set of entries the What-I'm-missing strip can show, each pairing a rounded
 * Material icon with the item it marks.
 */
package com.tellarex.app.feature.court

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.ui.graphics.vector.ImageVector

/** An item of the What-I'm-missing strip, with its icon. */
internal enum class MissingOutItem(val icon: ImageVector) {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    History(Icons.Rounded.History),
    RivalsAndPartners(Icons.Rounded.People),
    HeadToHead(Icons.Rounded.SwapHoriz),
    Titles(Icons.Rounded.EmojiEvents),
}
