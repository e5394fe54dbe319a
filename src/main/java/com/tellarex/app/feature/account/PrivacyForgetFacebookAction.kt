/*
 * Exposes forgetFacebook as a no-argument callback, run on each call.
 */
package com.tellarex.app.feature.account

private class PrivacyForgetFacebookAction(private val viewModel: PrivacyViewModel) : () -> Unit {
    override fun invoke() = viewModel.forgetFacebook()
}
