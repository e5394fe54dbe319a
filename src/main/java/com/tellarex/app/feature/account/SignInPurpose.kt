package com.tellarex.app.feature.account

/**
 * Whether the sign-in flow was reached to create an account or to sign back in.
 */
enum class SignInPurpose { CREATE, SIGN_IN }
