package com.tellarex.app.ui.components

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.text.modifiers.TextAutoSizeLayoutScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Auto-size rule that shrinks the text in 0.5sp steps from [maxSp] down to 80% of it, picking the
 * first size at which the text fits on one line. If none does, the text stays at [maxSp] and wraps.
 */
internal class ShrinkBeforeWrapping(private val maxSp: Float) : TextAutoSize {
    override fun TextAutoSizeLayoutScope.getFontSize(
        constraints: Constraints,
        text: AnnotatedString,
    ): TextUnit {
        var size = maxSp
        // The 80% floor is included. With maxSp 20 the sizes tried are 20, 19.5, … 16, so at most
        // nine layouts run.
        while (size >= maxSp * 0.8f) {
            val result = performLayout(constraints, text, fontSize = size.sp)
            if (result.lineCount == 1) return size.sp
            size -= 0.5f
        }
        return maxSp.sp
    }

    /**
     * Equality by maxSp makes two instances built with the same size interchangeable.
     */
    override fun equals(other: Any?) = other is ShrinkBeforeWrapping && other.maxSp == maxSp

    override fun hashCode() = maxSp.hashCode()
}
