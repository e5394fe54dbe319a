package com.tellarex.app.feature.account

import android.content.Context
import androidx.lifecycle.ViewModel
import com.tellarex.app.AppContainer
import com.tellarex.app.platform.account.GoogleCredentialSignIn
import com.tellarex.core.auth.AuthFlow
import com.tellarex.core.auth.AuthProvider
import com.tellarex.core.auth.AuthState
import com.tellarex.core.auth.WhatsAppLoginKind
import com.tellarex.core.auth.WhatsAppSignInFlow
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Sign-in screen state. Wraps the shared [AuthFlow], tracks the provider
 * whose sign-in is pending, and surfaces the URLs that need to be opened.
 */
class SignInViewModel(
    private val container: AppContainer,
) : ViewModel() {
    // Shared email-auth flow.
    internal val flow = container.authFlow

    // App-lifetime scope for the network calls, so they outlive this view model.
    val appScope: CoroutineScope = container.appScope

    /** The email-auth flow's state. */
    val state: StateFlow<AuthFlow.State> = flow.state

    /** Whether the backend is configured. */
    val isConfigured: Boolean = container.backend.config.isConfigured

    /** Whether phone sign-in is currently enabled. */
    val phoneEnabled: StateFlow<Boolean> = container.backend.phoneSignIn.isEnabled

    private val _pending = MutableStateFlow<ProviderBrand?>(null)
    /** The brand whose sign-in is pending, else null. */
    val pending: StateFlow<ProviderBrand?> = _pending.asStateFlow()

    private val _whatsApp = MutableStateFlow(newWhatsApp())
    /** The WhatsApp code-sign-in walk. */
    val whatsApp: StateFlow<WhatsAppSignInFlow> = _whatsApp.asStateFlow()

    /**
     * Buffered, so a URL sent while nothing is collecting waits in the channel. receiveAsFlow
     * hands each URL to a single collector, once.
     */
    private val urlsChannel = Channel<String>(Channel.BUFFERED)

    /**
     * URLs to open: those produced by this screen's provider buttons, plus
     * any the shared flow surfaces itself.
     */
    val urlsToOpen: Flow<String> = merge(urlsChannel.receiveAsFlow(), flow.fallbackUrls)

    /** The session store's auth state. */
    val auth: StateFlow<AuthState> = container.authStore.state

    /**
     * Called when the section is shown. Resets the walk and its fields unless
     * a sign-in just completed, and refreshes phone sign-in availability.
     */
    fun start() {
        // Skipped right after a completed sign-in, so showing the section again doesn't wipe that
        // result before acknowledgeSignInCompletion is called.
        if (!flow.state.value.justCompletedSignIn) {
            flow.backToProviders()
            flow.setEmail("")
            flow.setPhone("")
            flow.setCode("")
            flow.setPassword("")
            flow.setName("")
        }
        // Unlike the fields above, the pending brand and the WhatsApp walk are always reset.
        _pending.value = null
        _whatsApp.value = newWhatsApp()
        appScope.launch { container.backend.phoneSignIn.refresh() }
    }

    /** Runs one provider sign-in. [activity] backs the native Google sheet. */
    fun signIn(
        provider: AuthProvider,
        brand: ProviderBrand,
        activity: Context,
    ) {
        // Set synchronously, before the network call, so the button shows as pending straight
        // away.
        _pending.value = brand

        appScope.launch {
            val urlToOpen =
                when (provider) {
                    AuthProvider.GOOGLE -> {
                        // The flow supplies the nonce. The Google ID token is requested with it,
                        // which binds the token to this request.
                        flow.signInWithGoogleIdToken { nonce ->
                            GoogleCredentialSignIn.idToken(activity, nonce)
                        }
                    }

                    AuthProvider.FACEBOOK -> {
                        flow.beginFacebookNative()
                    }

                    else -> {
                        flow.beginOAuth(provider)
                    }
                }
            // Only a non-null result is queued. Null means there is no URL to open.
            urlToOpen?.let { urlsChannel.send(it) }
        }
    }

    /** Opens the WhatsApp code-sign-in walk. */
    fun chooseWhatsApp() {
        _pending.value = ProviderBrand.WhatsApp
        // A fresh walk each time, so a phone or code from an earlier attempt does not carry over.
        _whatsApp.value = newWhatsApp()
        flow.chooseWhatsApp()
    }

    /** Opens the email / phone walk from its provider button. */
    fun chooseManual() {
        _pending.value = ProviderBrand.Email
        flow.chooseManual()
    }

    /** Returns the walk to the provider list. */
    fun backToProviders() = flow.backToProviders()

    /** Steps back in the email / phone walk. */
    fun back() = flow.back()

    // --- Email / phone walk controls ---
    fun chooseSignUp() = flow.chooseSignUp()
    fun chooseCodeSignIn() = flow.chooseCodeSignIn()

    fun setEmail(value: String) {
        flow.setEmail(value)
    }

    fun setPhone(value: String) {
        flow.setPhone(value)
    }

    fun setCode(value: String) {
        flow.setCode(value)
    }

    fun setPassword(value: String) {
        flow.setPassword(value)
    }

    fun setName(value: String) {
        flow.setName(value)
    }

    /**
     * Runs in the app scope, so leaving the screen does not cancel a request already sent.
     */
    fun sendCode() {
        appScope.launch { flow.sendCode() }
    }

    fun verifyCode() {
        appScope.launch { flow.verifyCode() }
    }

    fun signInWithPassword() {
        appScope.launch { flow.signInWithPassword() }
    }

    fun signUp() {
        appScope.launch { flow.signUp() }
    }

    fun forgotPassword() {
        appScope.launch { flow.forgotPassword() }
    }

    fun saveNewPassword() {
        appScope.launch { flow.saveNewPassword() }
    }

    fun saveName() {
        appScope.launch { flow.saveName() }
    }

    fun signOut() = flow.signOut()

    /** Acknowledges the just-completed sign-in. */
    fun acknowledgeSignInCompletion() = flow.acknowledgeSignInCompletion()

    private fun newWhatsApp(): WhatsAppSignInFlow {
        // The region is read from the default locale when the walk is built, so a locale change
        // applies only after the next reset.
        val country = Locale.getDefault().country
        return WhatsAppSignInFlow(
            kind = WhatsAppLoginKind.SIGN_IN,
            service = container.backend.whatsApp,
            store = container.authStore,
            regionCode = country,
            onSignedIn = { session -> flow.completePhoneSignIn(session) },
        )
    }
}
