package com.tellarex.core.auth

import com.tellarex.core.backend.AuthServiceError
import com.tellarex.core.backend.OnePadelPhoneNumber
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage
import java.io.IOException
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the send → enter-code → verify flow behind the WhatsApp login sheet.
 *
 * The OTP branches, the resend gate and the "already-sent" inline notice live here, and the view
 * renders [State]. How an issue is shown lives in [message].
 */
class WhatsAppSignInFlow(
    /** `SIGN_IN` signs a player in by phone; `ADD_PHONE` adds it to the signed-in player. */
    val kind: WhatsAppLoginKind,
    private val service: WhatsAppLoginServicing,
    /** Supplies the current access token for [WhatsAppLoginKind.ADD_PHONE] and takes the new tokens. */
    private val store: AuthStore,
    /** Picks the default region of the phone field. */
    regionCode: String,
    private val clock: Clock = Clock.systemUTC(),
    /** Hands the fresh [AuthSession] on after a `SIGN_IN` verify. */
    private val onSignedIn: suspend (AuthSession) -> Unit = {},
    /** Called with the added phone (E.164) after an `ADD_PHONE` verify. */
    private val onPhoneAdded: (String) -> Unit = {},
) {
    /** Where the flow currently is. [DONE] is kept by [reset]. */
    enum class Stage { ENTER_PHONE, SENDING, ENTER_CODE, VERIFYING, DONE }

    /** A transient, inline block message — or a non-blocking notice ([isNotice]). */
    enum class Issue {
        // Blocking messages.
        INVALID_PHONE,
        NOT_ON_WHATSAPP,
        SEND_FAILED,
        RATE_LIMITED,
        NOT_AVAILABLE,
        NETWORK,
        CODE_INCOMPLETE,
        CODE_REJECTED,
        PHONE_IN_USE,
        NEEDS_ACCOUNT,
        UNKNOWN,

        // Non-blocking notices.
        CODE_ALREADY_SENT,
        CODE_RESENT,
        ;

        /**
         * Notices keep the stage unchanged and sit alongside the code step.
         */
        val isNotice: Boolean get() = this == CODE_ALREADY_SENT || this == CODE_RESENT
    }

    /** The observable state `WhatsAppSignInFlow` publishes. */
    data class State(
        val region: OnePadelPhoneNumber.Region,
        /** The national part of the number, as typed. */
        val nationalNumber: String = "",
        /** The code the user is entering. */
        val code: String = "",
        val stage: Stage = Stage.ENTER_PHONE,
        val issue: Issue? = null,
        /** The number a code was actually sent to — the resend target and the on-screen
         *  confirmation, so a later edit to [nationalNumber] can't quietly target another number. */
        val sentPhone: String? = null,
        /** When resend re-enables; `null` = never requested. Compared against the injected clock. */
        val resendAvailableAt: Instant? = null,
        val isResending: Boolean = false,
        /** The number `ADD_PHONE` was added to. */
        val addedPhone: String? = null,
    ) {
        /** The number being edited, as E.164, or null when it can't be formed. */
        val phone: String? get() = OnePadelPhoneNumber.e164(region, nationalNumber)

        /** The display form of the sent number, or else of the number being edited. */
        val displayPhone: String? get() = (sentPhone ?: phone)?.let { OnePadelPhoneNumber.display(it) }

        /**
         * A non-blank number can still fail to form E.164. submit then reports INVALID_PHONE.
         */
        val canSubmit: Boolean get() = stage == Stage.ENTER_PHONE && nationalNumber.isNotBlank()
        /**
         * A short code still enables verify, which then reports CODE_INCOMPLETE.
         */
        val canVerify: Boolean get() = stage == Stage.ENTER_CODE && code.isNotEmpty()

        /**
         * The message names the sent number when there is one.
         */
        val issueMessage: UserFacingMessage? get() = issue?.let { message(it, displayPhone) }
    }

    private val mutableState = MutableStateFlow(State(region = OnePadelPhoneNumber.defaultRegion(regionCode)))
    val state: StateFlow<State> = mutableState.asStateFlow()

    /** Pick a country. */
    fun setRegion(region: OnePadelPhoneNumber.Region) = mutableState.update { it.copy(region = region) }

    /** Update the number as the user types. */
    fun setNationalNumber(value: String) {
        mutableState.update { it.copy(nationalNumber = value) }
    }

    /** Whole seconds the resend button stays closed for, as seen at [at]. 0 = available. A pure
     *  function of state + an injected instant, so the gate is unit-testable against a pinned clock. */
    fun resendSecondsLeft(at: Instant): Int {
        // A null release time means resend was never requested, which counts as no wait.
        val releaseAt = state.value.resendAvailableAt ?: return 0
        // Whole seconds are rounded up, so 59.2 s left shows 60 and 0.4 s shows 1. Once the
        // release time has passed the value is negative, for example -3.4 rounds to -3, and max
        // clamps it to 0.
        val remaining = Duration.between(at, releaseAt).toMillis() / 1000.0
        return max(0, kotlin.math.ceil(remaining).toInt())
    }

    /** `true` once the resend wait has passed and no resend is in flight. Single source of truth
     *  for both the enabled state and the tap guard. */
    fun canResend(at: Instant): Boolean =
        state.value.stage == Stage.ENTER_CODE && !state.value.isResending && resendSecondsLeft(at) == 0

    /** Send the code to the current number. */
    suspend fun submit() {
        // This blocks a second submit while SENDING or after the code step has started.
        if (state.value.stage != Stage.ENTER_PHONE) return
        // Stale issues are cleared before validating, so only the current result shows.
        mutableState.update { it.copy(issue = null) }
        val phone = state.value.phone
        if (phone == null) {
            mutableState.update { it.copy(issue = Issue.INVALID_PHONE) }
            return
        }
        mutableState.update { it.copy(stage = Stage.SENDING) }
        try {
            requestCode(phone)
            showCodeStep(phone, wait = RESEND_INTERVAL, notice = null)
        } catch (error: WhatsAppLoginError.CodeRecentlySent) {
            // A code sent shortly before still leads to the code step, with a notice.
            val wait = error.retryAfter?.let { Duration.ofSeconds(it.toLong()) } ?: RESEND_INTERVAL
            // retryAfter is in seconds. Without it the wait falls back to RESEND_INTERVAL (60 s).
            showCodeStep(phone, wait = wait, notice = Issue.CODE_ALREADY_SENT)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as an issue. This
            // catch has to come before the general Exception catch, which would otherwise swallow
            // it.
            throw error
        } catch (error: Exception) {
            // Going back to ENTER_PHONE re-enables canSubmit so the user can correct the number or
            // retry.
            mutableState.update { it.copy(stage = Stage.ENTER_PHONE, issue = issue(error)) }
        }
    }

    /** Receive a keystroke into the code field. Keeps digits only and at most [CODE_LENGTH] — a
     *  pasted code fills the field and verifies itself. */
    suspend fun updateCode(raw: String) {
        // A paste such as "123 456 7" becomes "123456" and triggers verify straight away.
        val digits = raw.filter { it in '0'..'9' }.take(CODE_LENGTH)
        mutableState.update { it.copy(code = digits, issue = clearedCodeIssue(it, digits)) }
        // A full field verifies at once. While VERIFYING, verify's stage guard turns a repeated
        // call into a no-op.
        if (digits.length == CODE_LENGTH) verify()
    }

    /** Verify the entered code. */
    suspend fun verify() {
        val ready = state.value
        val phone = ready.sentPhone
        // The code is checked for sentPhone, not the phone field, so editing the number after
        // sending cannot change the target.
        if (ready.stage != Stage.ENTER_CODE || phone == null) return
        val code = ready.code.filter { it in '0'..'9' }
        if (code.length != CODE_LENGTH) {
            mutableState.update { it.copy(issue = Issue.CODE_INCOMPLETE) }
            return
        }
        mutableState.update { it.copy(stage = Stage.VERIFYING, issue = null) }
        try {
            val session = service.verify(phone, code, kind)
            when (kind) {
                WhatsAppLoginKind.SIGN_IN -> onSignedIn(session)
                WhatsAppLoginKind.ADD_PHONE -> {
                    // Only the tokens are stored.
                    store.updateTokens(session.accessToken, session.refreshToken)
                    // The phone returned by the backend is preferred, with the number the code was
                    // sent to as the fallback.
                    val added = session.phone ?: phone
                    mutableState.update { it.copy(addedPhone = added) }
                    onPhoneAdded(added)
                }
            }
            // DONE is set only after the callbacks return. If onSignedIn or onPhoneAdded throws,
            // the flow goes back to ENTER_CODE with a mapped issue.
            mutableState.update { it.copy(stage = Stage.DONE) }
        } catch (error: CancellationException) {
            // Rethrown for the same reason as in submit. The stage is left at VERIFYING.
            throw error
        } catch (error: Exception) {
            val failure = issue(error)
            mutableState.update {
                // A rejected code clears the field for fresh entry. Other failures keep the code
                // so the same one can be verified again.
                it.copy(stage = Stage.ENTER_CODE, issue = failure,
                    code = if (failure == Issue.CODE_REJECTED) "" else it.code)
            }
        }
    }

    /** Re-send to the number captured at first submit. */
    suspend fun resend() {
        val phone = state.value.sentPhone
        // The wait is checked against the injected clock. A missing sentPhone means no code was
        // ever sent, so there is nothing to resend to.
        if (!canResend(clock.instant()) || phone == null) return
        // Setting this before the request makes canResend false, so a second tap during the call
        // returns early.
        mutableState.update { it.copy(isResending = true) }
        try {
            requestCode(phone)
            mutableState.update {
                // The new wait counts from when the resend finished, not from when it was tapped.
                it.copy(issue = Issue.CODE_RESENT, code = "",
                    resendAvailableAt = clock.instant().plus(RESEND_INTERVAL))
            }
        } catch (error: WhatsAppLoginError.CodeRecentlySent) {
            val wait = error.retryAfter?.let { Duration.ofSeconds(it.toLong()) } ?: RESEND_INTERVAL
            mutableState.update {
                it.copy(issue = Issue.CODE_ALREADY_SENT, resendAvailableAt = clock.instant().plus(wait))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableState.update { it.copy(issue = issue(error)) }
        } finally {
            // This runs on success, failure and cancellation alike, so the resend button can never
            // stay locked.
            mutableState.update { it.copy(isResending = false) }
        }
    }

    /** Return to the enter-phone step, keeping the number — for a wrong number. */
    fun reset() {
        mutableState.update {
            // DONE survives a reset, so a finished flow cannot be reopened. The national number
            // and resendAvailableAt are kept, and the next showCodeStep overwrites
            // resendAvailableAt.
            it.copy(stage = if (it.stage == Stage.DONE) Stage.DONE else Stage.ENTER_PHONE,
                code = "", issue = null, sentPhone = null, isResending = false)
        }
    }

    private fun showCodeStep(phone: String, wait: Duration, notice: Issue?) {
        mutableState.update {
            // The number is captured here and becomes the only resend and verify target.
            it.copy(stage = Stage.ENTER_CODE, code = "", sentPhone = phone, issue = notice,
                resendAvailableAt = clock.instant().plus(wait))
        }
    }

    /** Typing into the code field clears a code block; an empty field keeps its explanation. */
    private fun clearedCodeIssue(current: State, digits: String): Issue? = when {
        // Only the code errors are cleared, and only once a digit is present. Notices and send
        // errors stay.
        digits.isNotEmpty() &&
            (current.issue == Issue.CODE_INCOMPLETE || current.issue == Issue.CODE_REJECTED) -> null
        else -> current.issue
    }

    private suspend fun requestCode(phone: String) {
        when (kind) {
            WhatsAppLoginKind.SIGN_IN -> service.requestSignInCode(phone)
            // Adding a phone needs the signed-in player's access token.
            WhatsAppLoginKind.ADD_PHONE -> {
                // With no token this becomes NEEDS_ACCOUNT through issue().
                val token = store.currentAccessToken ?: throw WhatsAppLoginError.NeedsAccount
                service.requestPhoneChange(phone, token)
            }
        }
    }

    companion object {
        /** Number of digits in a code. */
        const val CODE_LENGTH = 6

        /** Default wait before a resend, used when the backend gives no retry time. */
        val RESEND_INTERVAL: Duration = Duration.ofSeconds(60)

        /** How a thrown send/verify error maps to an inline message. */
        fun issue(error: Throwable): Issue = when (error) {
            is WhatsAppLoginError.NotAvailable -> Issue.NOT_AVAILABLE
            is WhatsAppLoginError.InvalidPhone -> Issue.INVALID_PHONE
            is WhatsAppLoginError.CodeRecentlySent -> Issue.CODE_ALREADY_SENT
            is WhatsAppLoginError.RateLimited -> Issue.RATE_LIMITED
            is WhatsAppLoginError.NotOnWhatsApp -> Issue.NOT_ON_WHATSAPP
            is WhatsAppLoginError.SendFailed -> Issue.SEND_FAILED
            is WhatsAppLoginError.PhoneInUse -> Issue.PHONE_IN_USE
            is WhatsAppLoginError.NeedsAccount -> Issue.NEEDS_ACCOUNT
            is WhatsAppLoginError.CodeRejected -> Issue.CODE_REJECTED

            // Fallbacks.
            is WhatsAppLoginError.Server -> Issue.UNKNOWN
            is IOException -> Issue.NETWORK
            is AuthServiceError.NotConfigured -> Issue.NOT_AVAILABLE
            else -> Issue.UNKNOWN
        }

        /** The wording for every [Issue]. [displayPhone] is only embedded for `NOT_ON_WHATSAPP`;
         *  without a number that case falls back to the message without it. */
        fun message(issue: Issue, displayPhone: String?): UserFacingMessage = when (issue) {
            // displayPhone is null only when no code was sent and the typed number cannot form
            // E.164.
            Issue.NOT_ON_WHATSAPP -> displayPhone?.let {
                UserFacingMessage(UserFacingError.WHATSAPP_NOT_ON_WHATSAPP, listOf(it))
            } ?: UserFacingMessage(UserFacingError.WHATSAPP_NOT_ON_WHATSAPP_NO_NUMBER)
            Issue.INVALID_PHONE -> UserFacingMessage(UserFacingError.WHATSAPP_INVALID_PHONE)
            Issue.SEND_FAILED -> UserFacingMessage(UserFacingError.WHATSAPP_SEND_FAILED)
            Issue.RATE_LIMITED -> UserFacingMessage(UserFacingError.WHATSAPP_RATE_LIMITED)
            Issue.NOT_AVAILABLE -> UserFacingMessage(UserFacingError.WHATSAPP_NOT_AVAILABLE)
            Issue.NETWORK -> UserFacingMessage(UserFacingError.WHATSAPP_NETWORK)
            Issue.CODE_INCOMPLETE -> UserFacingMessage(UserFacingError.WHATSAPP_CODE_INCOMPLETE)
            Issue.CODE_REJECTED -> UserFacingMessage(UserFacingError.WHATSAPP_CODE_REJECTED)
            Issue.PHONE_IN_USE -> UserFacingMessage(UserFacingError.WHATSAPP_PHONE_IN_USE)
            Issue.NEEDS_ACCOUNT -> UserFacingMessage(UserFacingError.WHATSAPP_NEEDS_ACCOUNT)
            Issue.UNKNOWN -> UserFacingMessage(UserFacingError.WHATSAPP_UNKNOWN)
            Issue.CODE_ALREADY_SENT -> UserFacingMessage(UserFacingError.WHATSAPP_CODE_ALREADY_SENT)
            Issue.CODE_RESENT -> UserFacingMessage(UserFacingError.WHATSAPP_CODE_RESENT)
        }
    }
}
