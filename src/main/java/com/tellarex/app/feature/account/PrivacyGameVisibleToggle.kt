/*
 * Passes each checked value from a toggle callback to setGameVisible.
 */
package com.tellarex.app.feature.account

private class PrivacyGameVisibleToggle(private val viewModel: PrivacyViewModel) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = viewModel.setGameVisible(checked)
}
