package com.tellarex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * tones must not be empty, or the modulo throws. With four tones, mark 6 gives (6-1)%4 = 1, the
 * second tone.
 */
@Stable
public class HomonymMarksColors internal constructor(
    private val tones: List<Color>,
) {
    // Marks start at 1; values below 1 map to the first tone, and tones repeat cyclically.
    public fun forMark(mark: Int): Color =
        tones[((mark.coerceAtLeast(1) - 1) % tones.size)]
}
