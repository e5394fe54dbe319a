package com.tellarex.app.platform.account

import android.net.Uri

/**
 * The callback an auth tab must wait for, derived from an auth URL's redirect parameter.
 */
sealed interface AuthRedirect {
    data class Https(val host: String, val path: String) : AuthRedirect
    data class Scheme(val scheme: String) : AuthRedirect

    companion object {
        fun of(url: String): AuthRedirect? {
            val parsed = Uri.parse(url)
            // The callback lives in redirect_uri, or in redirect_to when that is absent.
            val raw = parsed.getQueryParameter("redirect_uri")
                ?: parsed.getQueryParameter("redirect_to")
                ?: return null
            val target = Uri.parse(raw)
            // Lowercased so "HTTPS" matches too.
            val scheme = target.scheme?.lowercase() ?: return null
            // Any scheme other than https, including http, is treated as a custom scheme to wait
            // for.
            if (scheme != "https") return Scheme(scheme)

            val host = target.host ?: return null
            val path = target.path?.ifEmpty { null } ?: "/"
            return Https(host, path)
        }
    }
}
