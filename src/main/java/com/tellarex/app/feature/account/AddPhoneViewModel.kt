package com.tellarex.app.feature.account

import androidx.lifecycle.ViewModel
import com.tellarex.app.AppContainer
import com.tellarex.core.auth.WhatsAppLoginKind
import com.tellarex.core.auth.WhatsAppSignInFlow
import com.tellarex.core.profile.UserProfile
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Backs the standalone "add phone number" screen. Runs a
 * [WhatsAppSignInFlow] of kind ADD_PHONE and, once the number is verified,
 * writes it onto the current [UserProfile] if one is loaded.
 */
class AddPhoneViewModel(container: AppContainer) : ViewModel() {
    val appScope: CoroutineScope = container.appScope

    /**
     * Region is read once at construction and is empty if the default locale has no country.
     * onVerified saves nothing when no profile is loaded.
     */
    val flow = WhatsAppSignInFlow(
        kind = WhatsAppLoginKind.ADD_PHONE,
        service = container.backend.whatsApp,
        store = container.authStore,
        regionCode = Locale.getDefault().country,
        onPhoneAdded = { verifiedPhone ->
            container.profiles.profile.value?.let { current ->
                container.profiles.save(current.copy(phone = verifiedPhone))
            }
        },
    )
}
