/*
 * Forwards each checked value from a toggle callback to setDiscoverable.
 */
package com.tellarex.app.feature.account

private class PrivacyDiscoverableToggle(private val viewModel: PrivacyViewModel) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = viewModel.setDiscoverable(checked)
}
