/*
 * Forwards each checked Boolean from a toggle callback to setHiddenFromStrangers.
 */
package com.tellarex.app.feature.account

private class PrivacyHiddenFromStrangersToggle(private val viewModel: PrivacyViewModel) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = viewModel.setHiddenFromStrangers(checked)
}
