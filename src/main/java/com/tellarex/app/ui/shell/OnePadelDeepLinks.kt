package com.tellarex.app.ui.shell

import com.tellarex.core.auth.FacebookNativeSignIn
import com.tellarex.core.backend.ConvocatoriaInvite

import java.net.URLDecoder
import java.util.UUID

object OnePadelDeepLinks {
    const val SCHEME = "padel"

    const val TOURNAMENT_HOST = "torneo"

    const val CONVOCATORIA_HOST = "convocatoria"

    const val FRIEND_SEGMENT = "amigo"

    const val GUEST_TOKEN_PARAMETER = "g"

    const val OAUTH_REDIRECT = "dev.example.onepadel://auth-callback"

    const val WEB_HOST = "tellarex.com"

    private val acceptedWebHosts = setOf("tellarex.com", "www.tellarex.com")

    /**
     * Rewrites an accepted web link as the equivalent `padel://` link, keeping
     * the query; returns null for anything else.
     */
    fun appSchemeEquivalent(url: String): String? {
        val scheme = schemeOf(url) ?: return null
        if (scheme != "https" && scheme != "http") return null
        val host = hostOf(url) ?: return null
        if (host !in acceptedWebHosts) return null

        val parts = pathOf(url).split('/').filter { it.isNotEmpty() }
        val path = parts.firstOrNull() ?: return null
        // The query ends at any fragment, and an empty query adds no '?'.
        val query = url.substringAfter('?', "").substringBefore('#')

        return buildString {
            append("$SCHEME://")
            append(path.lowercase())
            if (query.isNotEmpty()) append("?$query")
        }
    }

    private fun friendId(url: String): String? {
        val scheme = schemeOf(url)
        if ((scheme != "https" && scheme != "http") || hostOf(url) !in acceptedWebHosts) return null
        val parts = pathOf(url).split('/').filter { it.isNotEmpty() }
        // Needs at least two segments, the first equal to amigo in any case. Segments after the id
        // are ignored.
        return if (parts.size >= 2 && parts[0].equals(FRIEND_SEGMENT, ignoreCase = true)) {
            uuidOrNull(parts[1])
        } else {
            null
        }
    }

    fun uuidOrNull(text: String): String? {
        // The parsed id is returned uppercased, so the same id in either case gives one string.
        // Text that does not parse gives null.
        return runCatching { UUID.fromString(text.trim()) }.getOrNull()?.toString()?.uppercase()
    }

    fun classify(url: String): OnePadelIncomingLink {
        if (FacebookNativeSignIn.isCallback(url)) return OnePadelIncomingLink.AuthCallback(url)
        friendId(url)?.let { return OnePadelIncomingLink.Friend(it) }

        val address = appSchemeEquivalent(url) ?: url

        val scheme = schemeOf(address)
        val host = hostOf(address)

        if (scheme == SCHEME && host == TOURNAMENT_HOST) {
            val query = queryOf(address)
            // A valid id wins over g. An invalid id falls through to try g, and when neither
            // parses the link ends as Unsupported.
            query["id"]?.let { token ->
                uuidOrNull(token)?.let { return OnePadelIncomingLink.Tournament(it) }
            }
            query[GUEST_TOKEN_PARAMETER]?.let { token ->
                uuidOrNull(token)?.let { return OnePadelIncomingLink.GuestResult(it) }
            }
        }

        if (scheme == SCHEME && host == CONVOCATORIA_HOST) {
            ConvocatoriaInvite.parse(address)?.let {
                return OnePadelIncomingLink.Invite(it)
            }
        }

        // Compares with scheme dev.example.onepadel and host auth-callback, and returns the
        // original url, not the rewritten address.
        if (scheme == schemeOf(OAUTH_REDIRECT) && host == hostOf(OAUTH_REDIRECT)) {
            return OnePadelIncomingLink.AuthCallback(url)
        }
        return OnePadelIncomingLink.Unsupported(url)
    }

    internal fun schemeOf(url: String): String? {
        val separator = url.indexOf("://")
        // Requires at least one character before "://", so "://x" gives null.
        return if (separator > 0) url.substring(0, separator).lowercase() else null
    }

    internal fun hostOf(url: String): String? {
        val afterScheme = url.indexOf("://")
        if (afterScheme < 0) return null
        val remainder = url.substring(afterScheme + 3)
        val end = remainder.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (end < 0) remainder else remainder.substring(0, end)
        // The authority ends at the first '/', '?' or '#', any port is cut at ':', and an empty
        // host gives null.
        return authority.substringBefore(':').lowercase().takeIf { it.isNotEmpty() }
    }

    private fun pathOf(url: String): String {
        val afterScheme = url.indexOf("://")
        if (afterScheme < 0) return ""
        val remainder = url.substring(afterScheme + 3)
        val withoutQuery = remainder.substringBefore('?').substringBefore('#')
        val separator = withoutQuery.indexOf('/')
        // Keeps the leading slash, as in /amigo/abc. With no slash after the host the path is
        // empty.
        return if (separator < 0) "" else withoutQuery.substring(separator)
    }

    /**
     * KEYS ARE LOWERCASED AND THE FIRST VALUE WINS. A repeat never replaces an
     * earlier one.
     */
    internal fun queryOf(url: String): Map<String, String> {
        val raw = url.substringAfter('?', "").substringBefore('#')
        if (raw.isEmpty()) return emptyMap()

        val result = LinkedHashMap<String, String>()
        raw.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val key = decode(pair.substringBefore('=')).lowercase()
            // A pair with no '=' gets an empty value. Empty pairs, such as those from "&&", are
            // skipped above.
            val value = decode(pair.substringAfter('=', ""))
            if (!result.containsKey(key)) result[key] = value
        }
        return result
    }

    /**
     * URLDecoder turns '+' into a space. When a malformed escape makes it throw, the raw text is
     * kept.
     */
    private fun decode(text: String): String =
        runCatching { URLDecoder.decode(text, "UTF-8") }.getOrDefault(text)
}
