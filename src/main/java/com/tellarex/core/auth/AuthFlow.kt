package com.tellarex.core.auth

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.OnePadelLog
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * La lógica de autenticación: máquina de pasos + todas las operaciones de auth.
 * Las pantallas solo pintan [state] y llaman a estos métodos.
 *
 * Los fallos se muestran como [UserFacingMessage] vía [OnePadelUserFacingError.message].
 *
 * Piezas que inyecta la plataforma:
 * - [service]: el [AuthService].
 * - [store]: el [AuthStore] (sesión persistente).
 * - [lifecycle]: [AccountLifecycle] → nombre, alta, cierre de sesión y borrado de cuenta.
 * - [backgroundScope]: trabajo de fondo que sobrevive al flujo (rearme de push en signOut).
 */
class AuthFlow(
    internal val service: AuthService,
    private val store: AuthStore,
    private val lifecycle: AccountLifecycle,
    private val backgroundScope: CoroutineScope,
    /**
     * ¿Hace falta invitar a importar amigos de Facebook? Por defecto false = nunca invita.
     */
    internal val asksFacebookFriends: suspend () -> Boolean = { false },
) {
    enum class Step { PROVIDERS, EMAIL_ENTRY, CODE_REQUEST, SIGN_UP, CODE_ENTRY, NEW_PASSWORD, WHATSAPP }

    enum class CodePurpose { SIGN_IN, SIGN_UP, RECOVERY }

    /** Estado observable que pinta la UI. */
    data class State(
        val step: Step = Step.PROVIDERS,
        val isLoading: Boolean = false,
        /** Acaba de terminar un sign-in; la UI lo consume con [acknowledgeSignInCompletion]. */
        val justCompletedSignIn: Boolean = false,
        /** Recién entrado sin nombre en el perfil: la UI pide el nombre. */
        val needsName: Boolean = false,
        val error: UserFacingMessage? = null,
        val emailInput: String = "",
        val phoneInput: String = "",
        val codeInput: String = "",
        val passwordInput: String = "",
        val nameInput: String = "",
        val codePurpose: CodePurpose = CodePurpose.SIGN_IN,
        /** Login con email y contraseña fallida → resaltar "Inicia con código". */
        val emphasizesCodeOption: Boolean = false,
    ) {
        // Solo los campos no sensibles (sin entradas del usuario).
        override fun toString(): String = "AuthFlow.State(step=$step, isLoading=$isLoading, error=$error)"
    }

    // All changes go through update, which applies each copy atomically against the latest state.
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    val isSignedIn: Boolean get() = store.isAuthenticated

    val signedInProvider: AuthProvider? get() = store.state.value.provider

    val signedInViaWhatsApp: Boolean get() = store.state.value.signedInViaWhatsApp

    val verifiedPhone: String? get() = OnePadelAccountPhone.verifiedPhone(store.currentAccessToken)

    /**
     * URLs del redirect web que la plataforma debe abrir cuando falla el flujo nativo.
     */
    private val fallbackUrlEvents = MutableSharedFlow<String>()
    // With no replay and no buffer, an emit while nobody collects is dropped.
    val fallbackUrls: SharedFlow<String> = fallbackUrlEvents.asSharedFlow()

    // ¿El usuario tiene contraseña propia? La marca se pone al fijarla (recuperación o
    // cambio); si no, se leen los claims `user_metadata.has_password` y `amr` del token.
    private var hasPasswordMark = false

    /** Sesión de recuperación pendiente (solo durante el paso de nueva contraseña). */
    private var recoverySession: AuthSession? = null

    fun setEmail(value: String) = mutableState.update { it.copy(emailInput = value) }
    fun setPhone(value: String) = mutableState.update { it.copy(phoneInput = value) }
    fun setCode(value: String) = mutableState.update { it.copy(codeInput = value) }
    fun setPassword(value: String) = mutableState.update { it.copy(passwordInput = value) }
    fun setName(value: String) = mutableState.update { it.copy(nameInput = value) }

    // Navegación (sin efectos de red).
    fun chooseManual() = mutableState.update { it.copy(step = Step.EMAIL_ENTRY, error = null, emphasizesCodeOption = false) }
    fun chooseCodeSignIn() = mutableState.update { it.copy(step = Step.CODE_REQUEST, error = null) }
    fun chooseSignUp() = mutableState.update { it.copy(step = Step.SIGN_UP, error = null, emphasizesCodeOption = false) }

    /** Vuelve un paso atrás dentro del flujo (botón "Atrás" de la cabecera). Si no hay
     *  paso previo, vuelve a los proveedores. */
    fun back() {
        val current = state.value
        when (current.step) {
            Step.CODE_ENTRY -> mutableState.update {
                it.copy(
                    step = when (current.codePurpose) {
                        // A recovery code goes back to email entry, where forgotPassword starts.
                        CodePurpose.SIGN_UP -> Step.SIGN_UP
                        CodePurpose.SIGN_IN -> Step.CODE_REQUEST
                        else -> Step.EMAIL_ENTRY
                    },
                    error = null,
                    codeInput = "",
                )
            }
            Step.CODE_REQUEST -> mutableState.update { it.copy(step = Step.EMAIL_ENTRY, error = null) }
            Step.NEW_PASSWORD -> {
                // Leaving the new-password step discards the recovery session, so the code has to
                // be verified again.
                recoverySession = null
                mutableState.update { it.copy(step = Step.EMAIL_ENTRY, error = null, codeInput = "", passwordInput = "") }
            }
            Step.SIGN_UP -> mutableState.update { it.copy(step = Step.EMAIL_ENTRY, error = null) }
            else -> backToProviders()
        }
    }
    fun chooseWhatsApp() = mutableState.update { it.copy(step = Step.WHATSAPP, error = null) }
    fun backToProviders() {
        recoverySession = null
        mutableState.update { it.copy(step = Step.PROVIDERS, error = null, codeInput = "", passwordInput = "", emphasizesCodeOption = false) }
    }

    /** La UI ya procesó el aviso de fin de login. */
    fun acknowledgeSignInCompletion() = mutableState.update { it.copy(justCompletedSignIn = false) }

    // ──────────────────────────────────────────────────────────────────────
    // OAuth (Google / Facebook): el navegador vuelve a la app por el callback y
    // el sign-in se completa aquí.
    // ──────────────────────────────────────────────────────────────────────

    /** Construye la URL que debe abrir el navegador. */
    suspend fun beginOAuth(provider: AuthProvider): String? {
        // MANUAL has no OAuth URL. It just moves to email entry and returns null.
        if (provider == AuthProvider.MANUAL) {
            chooseManual()
            return null
        }
        var url: String? = null
        // url stays null if the service call failed, and perform has put the error in state.
        perform {
            url = service.beginOAuth(provider, provider == AuthProvider.FACEBOOK && asksFacebookFriends())
        }
        return url
    }

    /** Completa el sign-in con la URL de callback capturada. */
    suspend fun completeOAuth(callbackUrl: String) = perform {
        val session = service.completeOAuth(callbackUrl)
        complete(session)
    }

    /**
     * Google nativo: la plataforma obtiene el `idToken` y el service lo canjea con el
     * nonce. Si falla (sin cancelarse) devuelve la URL OAuth web de fallback.
     */
    suspend fun signInWithGoogleIdToken(obtainIdToken: suspend (rawNonce: String) -> String): String? {
        val nonce = Pkce.randomNonce()
        try {
            // The platform gets the hashed nonce; the service gets the raw nonce it was derived
            // from.
            val hashedNonce = Pkce.hashedNonce(nonce)
            val idToken = obtainIdToken(hashedNonce)
            // isLoading is set only once the native step has returned a token. Errors from
            // idTokenSession fall to the catches below and trigger the web fallback, while errors
            // inside complete are reported by perform.
            mutableState.update { it.copy(isLoading = true, error = null) }
            val session = service.idTokenSession(AuthProvider.GOOGLE, idToken, nonce)
            perform { complete(session) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: AuthServiceError.Cancelled) {
            // El usuario canceló el selector nativo: sin fallback web.
            mutableState.update { it.copy(isLoading = false, error = OnePadelUserFacingError.message(e)) }
        } catch (e: Exception) {
            // Fallo nativo no cancelado: se reintenta por el OAuth web.
            mutableState.update { it.copy(isLoading = false) }
            OnePadelLog.warning("auth", "Google nativo falló, se reintenta por el redirect alojado: $e")
            // Returns the web URL, or null if building it also failed; that error is then in
            // state.
            return beginOAuth(AuthProvider.GOOGLE)
        }
        return null
    }

    /**
     * Facebook nativo. null = completado o cancelado en pantalla; una URL = la UI la abre
     * y reporta el callback a [completeFacebookNative].
     */
    suspend fun beginFacebookNative(): String? {
        var url: String? = null
        // url also stays null when the service call failed; the error is then in state.error.
        perform {
            url = service.beginFacebookNative(asksFacebookFriends())
        }
        return url
    }

    /**
     * Completa el callback de Facebook nativo. Si el canje falla, emite por [fallbackUrls]
     * la URL del redirect web.
     * @return false si no era un callback de Facebook nativo.
     */
    suspend fun completeFacebookNative(callbackUrl: String): Boolean {
        val session: AuthSession?
        try {
            mutableState.update { it.copy(isLoading = true, error = null) }
            session = service.completeFacebookNative(callbackUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: AuthServiceError.Cancelled) {
            mutableState.update { it.copy(isLoading = false, error = OnePadelUserFacingError.message(e)) }
            // true: the callback was handled, even though it ends in an error.
            return true
        } catch (e: Exception) {
            // Facebook nativo falló: se reintenta por el redirect web, que abre la plataforma.
            mutableState.update { it.copy(isLoading = false) }
            OnePadelLog.warning("auth", "Facebook nativo falló, se reintenta por el redirect alojado: $e")
            val url = beginOAuth(AuthProvider.FACEBOOK)
            // Only a URL that was built is emitted. Otherwise beginOAuth has already put the error
            // in state.
            if (url != null) fallbackUrlEvents.emit(url)
            return true
        }
        // No era un callback nativo.
        if (session == null) {
            mutableState.update { it.copy(isLoading = false) }
            return false
        }
        perform { complete(session) }
        return true
    }

    /** Sesión establecida por el verificador de WhatsApp. */
    suspend fun completePhoneSignIn(session: AuthSession) = complete(session, viaWhatsApp = true)

    // ──────────────────────────────────────────────────────────────────────
    // Acciones de código de correo / contraseña.
    // ──────────────────────────────────────────────────────────────────────

    suspend fun sendCode() {
        val email = state.value.emailInput
        // Validation failures set only the error; step and isLoading stay unchanged.
        if (!isEmailValid(email)) return setError(UserFacingError.AUTH_INVALID_EMAIL)
        perform {
            service.sendEmailCode(email)
            showCodeStep(CodePurpose.SIGN_IN)
        }
    }

    suspend fun signInWithPassword() {
        val s = state.value
        if (!isEmailValid(s.emailInput)) return setError(UserFacingError.AUTH_INVALID_EMAIL)
        // Sign-in only requires a non-empty password. The minimum length is checked on sign-up and
        // on password changes.
        if (s.passwordInput.isEmpty()) return setError(UserFacingError.AUTH_MISSING_PASSWORD)
        perform {
            val session = try {
                service.signInWithPassword(s.emailInput, s.passwordInput)
            } catch (_: AuthServiceError.InvalidCredentials) {
                return@perform mutableState.update {
                    it.copy(error = UserFacingMessage(UserFacingError.WRONG_EMAIL_OR_PASSWORD), emphasizesCodeOption = true)
                }
            } catch (_: AuthServiceError.EmailNotConfirmed) {
                // Registro sin confirmar: se reenvía el código y se pasa al paso de código de registro.
                service.resendSignupCode(s.emailInput)
                return@perform showCodeStep(CodePurpose.SIGN_UP)
            }
            // The typed password is cleared only on success, before the session is stored.
            mutableState.update { it.copy(passwordInput = "") }
            complete(session)
        }
    }

    suspend fun signUp() {
        val s = state.value
        if (!isEmailValid(s.emailInput)) return setError(UserFacingError.AUTH_INVALID_EMAIL)
        // Example: with MIN_PASSWORD_LENGTH = 8, a 7-character password is rejected before any
        // network call. Length counts UTF-16 chars.
        if (s.passwordInput.length < MIN_PASSWORD_LENGTH) {
            return setError(UserFacingError.PASSWORD_TOO_SHORT)
        }
        perform {
            service.signUp(s.emailInput, s.passwordInput)
            showCodeStep(CodePurpose.SIGN_UP)
        }
    }

    /** "¿Olvidaste la contraseña?": envía el código de recuperación. */
    suspend fun forgotPassword() {
        val email = state.value.emailInput
        if (!isEmailValid(email)) return setError(UserFacingError.AUTH_INVALID_EMAIL)
        perform {
            service.sendRecoveryCode(email)
            showCodeStep(CodePurpose.RECOVERY)
        }
    }

    suspend fun verifyCode() {
        val s = state.value
        if (s.codeInput.isEmpty()) return setError(UserFacingError.AUTH_MISSING_CODE)
        perform {
            val session = when (s.codePurpose) {
                // A recovery code does not finish the sign-in. The session is parked in
                // recoverySession and completed only once saveNewPassword succeeds. return@perform
                // skips the shared completion below.
                CodePurpose.RECOVERY -> service.verifyRecoveryCode(s.emailInput, s.codeInput).also {
                    recoverySession = it
                    mutableState.update { it.copy(codeInput = "", passwordInput = "", step = Step.NEW_PASSWORD) }
                    return@perform
                }
                CodePurpose.SIGN_UP -> service.verifySignupCode(s.emailInput, s.codeInput)
                CodePurpose.SIGN_IN -> service.verifyEmailCode(s.emailInput, s.codeInput)
            }
            // Clears the password typed during sign-up before completing with a sign-up or sign-in
            // code.
            mutableState.update { it.copy(passwordInput = "") }
            complete(session)
        }
    }

    suspend fun saveNewPassword() {
        val s = state.value
        val session = recoverySession
        // back() and backToProviders() drop the recovery session. Saving without one returns to
        // email entry with a session-expired error.
        if (session == null) {
            mutableState.update { it.copy(step = Step.EMAIL_ENTRY) }
            return setError(UserFacingError.SESSION_EXPIRED)
        }
        if (s.passwordInput.length < MIN_PASSWORD_LENGTH) {
            return setError(UserFacingError.PASSWORD_TOO_SHORT)
        }
        perform {
            // recoverySession is cleared only after updatePassword succeeds, so a failed save
            // keeps it for another try on the same step.
            service.updatePassword(session.accessToken, s.passwordInput)
            recoverySession = null
            hasPasswordMark = true
            mutableState.update { it.copy(passwordInput = "") }
            // La sesión de recuperación YA abrió la sesión: se completa con ella.
            complete(session)
        }
    }

    /**
     * Cambio de contraseña con la sesión ya abierta (el token lo resuelve el service).
     * @return null = cambiada; el mensaje a mostrar si no se pudo.
     */
    suspend fun changePassword(newPassword: String): UserFacingMessage? {
        // En el cliente solo se valida la longitud mínima.
        if (newPassword.length < MIN_PASSWORD_LENGTH) return UserFacingMessage(UserFacingError.PASSWORD_TOO_SHORT)
        try {
            service.updatePassword(null, newPassword)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return OnePadelUserFacingError.message(e)
        }
        // Set only after the update succeeded. A failure returns its message and leaves the mark
        // unchanged.
        hasPasswordMark = true
        return null
    }

    /** ¿Este usuario tiene contraseña? Ver [hasPasswordMark]. */
    val hasPassword: Boolean
        get() {
            // The mark wins, so a password set in this session counts even if the current token's
            // claims say otherwise.
            if (hasPasswordMark) return true
            val token = store.currentAccessToken ?: return false
            val payload = Jwt.payload(token) ?: return false
            // Examples: has_password as true or as "true" both have content "true". amr as
            // [{"method":"password"}] or as ["password"] also counts. A missing or unparsable
            // token gives false.
            val meta = payload["user_metadata"] as? JsonObject
            (meta?.get("has_password") as? JsonPrimitive)?.content?.let { if (it == "true") return true }
            (payload["amr"] as? JsonArray)?.forEach { entry ->
                // Cada entrada puede ser un objeto con "method" o directamente el método.
                val method = (entry as? JsonObject)?.get("method") ?: entry
                if ((method as? JsonPrimitive)?.content == "password") return true
            }
            return false
        }

    private fun showCodeStep(purpose: CodePurpose) {
        mutableState.update {
            it.copy(step = Step.CODE_ENTRY, error = null, codeInput = "", codePurpose = purpose, emphasizesCodeOption = false)
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Login por enlace del correo: la app recibe el enlace y se completa aquí.
    // ──────────────────────────────────────────────────────────────────────

    /** Completa el login con la URL de callback del enlace del correo. */
    suspend fun completeEmailMagicLink(callbackUrl: String) = perform {
        val session = service.sessionFromEmailMagicLink(callbackUrl)
        complete(session)
    }

    /** Guarda el nombre de un usuario recién entrado y resuelve el gate. */
    suspend fun saveName() {
        // Not wrapped in perform: a failing saveName propagates to the caller and needsName stays
        // true.
        val name = state.value.nameInput.trim()
        if (name.isEmpty()) return setError(UserFacingError.AUTH_MISSING_NAME)
        lifecycle.saveName(name)
        mutableState.update { it.copy(needsName = false, error = null) }
    }

    /** Cierra sesión (sin borrar la cuenta). */
    fun signOut() {
        // Reset so the next account's hasPassword is read from its own token.
        hasPasswordMark = false
        // Las credenciales de push se capturan antes de cerrar la sesión; el aviso al
        // ciclo de vida corre en segundo plano para no bloquear la UI.
        mutableState.update { it.copy(justCompletedSignIn = false, needsName = false) }
        val credentials = pushCredentials()
        backgroundScope.launch { lifecycle.signingOut(credentials) }
        store.signOut()
    }

    /**
     * Borrado de cuenta: borra en el backend y solo entonces cierra sesión local y
     * limpia datos. Si el borrado remoto falla, la sesión SIGUE abierta (perform lo reporta).
     */
    suspend fun deleteAccount() {
        val token = store.currentAccessToken
        // Without a token there is nothing to delete remotely. Only the local session is closed,
        // and no lifecycle callback runs.
        if (token == null) {
            hasPasswordMark = false
            store.signOut()
            return
        }
        perform {
            // Orden: aviso al ciclo de vida con las credenciales de push → borrado remoto
            // → sign-out local → limpieza.
            lifecycle.deletingAccount(pushCredentials())
            service.deleteAccount(token)
            hasPasswordMark = false
            store.signOut()
            lifecycle.accountDeleted()
        }
    }

    /** Credenciales de push capturadas mientras la sesión todavía es válida. */
    private fun pushCredentials(): OnePadelPushSessionCredentials? =
        store.currentAccessToken?.let {
            OnePadelPushSessionCredentials(it, store.refreshToken)
        }

    /** Persiste la sesión y marca el fin del sign-in. */
    private suspend fun complete(session: AuthSession, viaWhatsApp: Boolean = false) {
        store.signIn(
            session.userId, session.accessToken, session.refreshToken, session.provider, viaWhatsApp,
        )
        mutableState.update { it.copy(justCompletedSignIn = true) }
        // Gate de nombre: el ciclo de vida indica si falta el nombre en el perfil.
        val needsName = lifecycle.signedIn(session)
        mutableState.update { it.copy(needsName = needsName) }
    }

    /** Ejecuta una operación de red con loading + error tipado. */
    private suspend fun perform(work: suspend () -> Unit) {
        mutableState.update { it.copy(isLoading = true, error = null) }
        try {
            // Coroutine cancellation is rethrown so the calling scope stops. Every other exception
            // becomes state.error, and the finally block always clears isLoading, even after a
            // return@perform from inside work.
            work()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            mutableState.update { it.copy(error = OnePadelUserFacingError.message(e)) }
        } finally {
            mutableState.update { it.copy(isLoading = false) }
        }
    }

    private fun setError(error: UserFacingError) =
        mutableState.update { it.copy(error = UserFacingMessage(error)) }

    companion object {
        /** Mínimo de la contraseña. */
        const val MIN_PASSWORD_LENGTH = 8

        /** Validación básica de correo: "@" y ".", sin "@" inicial. */
        fun isEmailValid(email: String): Boolean =
            email.contains("@") && email.contains(".") && !email.startsWith("@")
    }
}
