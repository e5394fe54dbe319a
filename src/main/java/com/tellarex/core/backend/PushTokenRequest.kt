/*
 * Serializable payload wrapping a single token string, encoded under its property name pToken.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
class PushTokenRequest(val pToken: String)
