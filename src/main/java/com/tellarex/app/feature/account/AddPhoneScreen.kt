/*
 * Builds the add-phone page by taking the view model from the app container and handing its
 * sign-in flow and app scope to the WhatsApp panel. The panel sits in a card on a titled screen
 * with a back action.
 */
package com.tellarex.app.feature.account

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelScreen

/**
 * Standalone "add phone number" screen. Shows a [WhatsAppFlowPanel] driven
 * by an [AddPhoneViewModel] inside a card, with a back action.
 */
@Composable
fun AddPhoneScreen(
    onBack: () -> Unit,
) {
    val container = rememberAppContainer()
    // The factory lambda runs only when no AddPhoneViewModel exists yet for this owner, so the
    // flow and its state survive recomposition.
    val viewModel: AddPhoneViewModel = viewModel { AddPhoneViewModel(container) }

    OnePadelScreen(
        title = stringResource(R.string.account_wa_add_phone_title),
        onBack = onBack,
    ) { contentPadding ->
        OnePadelPage(padding = contentPadding) {
            OnePadelCard {
                // Both flow and scope come from the view model, so every recomposition gives the
                // panel the same instances.
                WhatsAppFlowPanel(
                    flow = viewModel.flow,
                    intro = stringResource(R.string.account_wa_add_phone_intro),
                    scope = viewModel.appScope,
                )
            }
        }
    }
}
