/*
 * Named alpha steps, from fully opaque at 1 down to hidden at 0, declared const so each use is
 * inlined at compile time.
 */
package com.tellarex.app.ui.theme

/**
 * Shared opacity steps.
 */
public object OnePadelOpacity {
    public const val opaque: Float = 1f
    public const val strong: Float = 0.85f
    public const val subtle: Float = 0.65f
    public const val shadow: Float = 0.18f
    public const val disabled: Float = 0.45f
    public const val tintWash: Float = 0.08f
    public const val highlight: Float = 0.14f
    public const val faint: Float = 0.04f
    public const val hidden: Float = 0f
}
