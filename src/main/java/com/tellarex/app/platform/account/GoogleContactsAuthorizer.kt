/*
 * Obtains a read-only contacts access token from Play Services authorization. token asks silently
 * first. When the result needs a resolution, resolve launches the consent sheet through the
 * callback given to attach and suspends until the host passes the sheet's result to onResult. The
 * host must attach before a resolution is needed and forward its activity result. Without a
 * launcher, the call fails as unavailable. Play Services errors become consent errors or an
 * IOException.
 */
package com.tellarex.app.platform.account

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.tellarex.core.backend.OnePadelConsentError
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Google Contacts (read-only) consent through Play Services authorization: the access
 * token is returned silently when already granted, otherwise Google's consent sheet is
 * launched and its result awaited.
 */
class GoogleContactsAuthorizer(context: Context) {

    private val client: AuthorizationClient =
        Identity.getAuthorizationClient(context.applicationContext)

    /** Launches the consent sheet; registered via [attach]. */
    private var launch: ((IntentSenderRequest) -> Unit)? = null

    /** In-flight sheet result, completed via [onResult]. */
    private var waiting: CompletableDeferred<ActivityResult>? = null

    fun attach(launch: (IntentSenderRequest) -> Unit) {
        this.launch = launch
    }

    fun detach() {
        launch = null
    }

    fun onResult(result: ActivityResult) {
        waiting?.complete(result)
    }

    /**
     * A fresh contacts.readonly access token — silent when already granted, otherwise
     * Google's consent sheet. A cancelled sheet throws OnePadelConsentError.Cancelled.
     */
    suspend fun token(): String {
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/contacts.readonly")))
            .build()
        var result = try {
            client.authorize(request).await()
        } catch (e: ApiException) {
            throw consentError(e)
        }
        // When the scope is already granted there is no resolution, and the silent result is used
        // as is. Otherwise the sheet's result replaces it.
        if (result.hasResolution()) result = resolve(result)
        // The scope is checked even after the sheet returns OK, so a result without it counts as
        // denied.
        if ("https://www.googleapis.com/auth/contacts.readonly" !in result.grantedScopes) {
            throw OnePadelConsentError.Denied
        }
        return result.accessToken ?: throw OnePadelConsentError.Unavailable
    }

    private suspend fun resolve(pending: AuthorizationResult): AuthorizationResult {
        val launch = this.launch ?: throw OnePadelConsentError.Unavailable
        val intent = pending.pendingIntent ?: throw OnePadelConsentError.Unavailable
        val deferred = CompletableDeferred<ActivityResult>()
        // Only one pending sheet is tracked here, and onResult completes whichever deferred is
        // stored at that moment.
        waiting = deferred
        val sheetResult = try {
            launch(IntentSenderRequest.Builder(intent).build())
            deferred.await()
        } finally {
            // It is cleared in finally, also on cancellation or when launch throws, so a late
            // onResult finds nothing to complete.
            waiting = null
        }
        // Any result code other than RESULT_OK, such as the user backing out of the sheet, is
        // treated as cancelled.
        if (sheetResult.resultCode != android.app.Activity.RESULT_OK) {
            throw OnePadelConsentError.Cancelled
        }
        return try {
            client.getAuthorizationResultFromIntent(sheetResult.data)
        } catch (e: ApiException) {
            throw consentError(e)
        }
    }

    /**
     * For example, status CANCELED becomes the cancelled error, and NETWORK_ERROR becomes an
     * IOException that keeps the original as its cause. Every other code becomes the unavailable
     * error.
     */
    private fun consentError(e: ApiException): Exception = when (e.statusCode) {
        CommonStatusCodes.CANCELED -> OnePadelConsentError.Cancelled
        CommonStatusCodes.NETWORK_ERROR -> IOException(e.message, e)
        else -> OnePadelConsentError.Unavailable
    }
}

/**
 * Turns a Play Services Task into a suspending call. Success resumes with the value, failure
 * rethrows the task's exception, and a cancelled task cancels the coroutine.
 */
private suspend fun <T> Task<T>.await(): T =
    suspendCancellableCoroutine { continuation ->
        addOnSuccessListener { continuation.resume(it) }
        addOnFailureListener { continuation.resumeWithException(it) }
        addOnCanceledListener { continuation.cancel() }
    }
