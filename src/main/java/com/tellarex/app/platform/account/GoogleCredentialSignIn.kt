package com.tellarex.app.platform.account

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.tellarex.app.R
import com.tellarex.core.backend.AuthServiceError

/**
 * Google's own sign-in sheet through the Credential Manager: returns the ID token Google signs
 * for the app's web client, bound to the given nonce.
 *
 * A dismissed sheet throws [AuthServiceError.Cancelled]. Any other failure, such as no account or
 * no credential provider on the device, is thrown as is, and the caller falls back to the web
 * sign-in.
 */
object GoogleCredentialSignIn {

    /** [context] must be an Activity, which hosts the sheet. */
    suspend fun idToken(context: Context, nonce: String): String {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(context.getString(R.string.default_web_client_id))
            .setFilterByAuthorizedAccounts(false)
            .setNonce(nonce)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val credential = try {
            CredentialManager.create(context).getCredential(context, request).credential
        } catch (e: GetCredentialCancellationException) {
            throw AuthServiceError.Cancelled
        }
        check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            "unexpected credential ${credential.type}"
        }
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }
}
