package com.tellarex.app.ui.components

/** Tone of the overline row. */
enum class OnePadelOverlineTone {
    /**
     * OnePadelOverline maps these to headers.brand, results.favor and content.secondary.
     */
    Brand,
    Favor,
    Neutral,
}
