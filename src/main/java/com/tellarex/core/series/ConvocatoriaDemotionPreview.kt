package com.tellarex.core.series

/**
 * The players a capacity change would demote, named so they can be shown before the save.
 */
data class ConvocatoriaDemotionPreview(
    val capacity: Int,
    /** Labels of the demoted players. */
    val names: List<String>,
    val count: Int = names.size,
)
