package com.tellarex.core.backend

/**
 * Trades a one-time authorization [code] and its PKCE [codeVerifier] for a Facebook user token.
 *
 * [code] is secret-bearing. Implementations and errors must never include [code], [codeVerifier],
 * or the exchange response in any diagnostic / telemetry / URL / log output.
 */
interface FacebookCodeExchange {
    /**
     * The returned string comes from the exchange response, so it falls under the same no-logging
     * rule as [code].
     */
    suspend fun exchange(code: String, codeVerifier: String): String
}
