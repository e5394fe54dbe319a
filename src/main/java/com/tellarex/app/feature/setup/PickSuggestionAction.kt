/*
 * Binds one suggestion to the pick callback as a no-argument click handler.
 */
package com.tellarex.app.feature.setup

internal class PickSuggestionAction(
    private val onPick: (SetupSuggestion) -> Unit,
    private val suggestion: SetupSuggestion,
) : () -> Unit {
    override fun invoke() {
        onPick(suggestion)
    }
}
