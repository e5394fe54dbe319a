package com.tellarex.core.backend

import java.net.URI
import java.net.URLDecoder

/**
 * Helpers genéricos para los enlaces del dominio PÚBLICO tellarex.com.
 *
 * Las URLs que compone usan siempre el dominio canónico SIN www; al parsear una URL
 * entrante se aceptan el dominio con y sin `www.`. Los enlaces de la Web se traducen
 * a su equivalente de esquema `padel://`.
 *
 * Este `object` NO sabe de invitaciones ni favoritos: ofrece solo lo GENÉRICO;
 * la composición de cada cosa (token, grupo…) vive en los helpers de dominio.
 */
object OnePadelWebLinks {

    /** Host público canónico (sin esquema). */
    const val HOST: String = "tellarex.com"

    // Hosts que ACEPTA al PARSEAR una URL entrante: el dominio con y sin `www.`.
    private val acceptedHosts = setOf("tellarex.com", "www.tellarex.com")

    /**
     * Compone una URL COMPLETA `https://tellarex.com/<path>[?query]` (siempre
     * HTTPS, siempre el MISMO dominio). `path` es relativo (p. ej. "invite").
     */
    fun url(path: String, queryItems: List<Pair<String, String>>): String = buildString {
        append("https://").append(HOST).append('/').append(path)
        if (queryItems.isNotEmpty()) {
            append('?')
            append(queryItems.joinToString("&") { (k, v) -> queryEncode(k) + "=" + queryEncode(v) })
        }
    }

    /**
     * Traduce a su equivalente de esquema `padel://` un enlace de la Web
     * tellarex.com (http/https), conservando la query. Devuelve null si no es un
     * enlace aceptado o no tiene segmento de ruta. No interpreta las claves de la query.
     */
    fun appSchemeEquivalent(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return null
        val host = uri.host?.lowercase() ?: return null
        if (host !in acceptedHosts) return null
        // Primer segmento no vacío del path → ruta del esquema padel://.
        val segment = uri.rawPath?.split('/')?.firstOrNull { it.isNotEmpty() } ?: return null
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        return "padel://${segment.lowercase()}$query"
    }

    /**
     * Los `(parámetro, valor-descodificado)` de la query de una URL, en el MISMO
     * orden en que aparecen. null si la URL no se puede parsear o no hay query. Los
     * pares sin `=` se omiten.
     */
    internal fun queryItems(url: String): List<Pair<String, String>>? {
        val rawQuery = runCatching { URI(url) }.getOrNull()?.rawQuery
            ?: return null
        return rawQuery.split('&').filter { it.isNotEmpty() }.mapNotNull { pair ->
            if ('=' !in pair) return@mapNotNull null
            decode(pair.substringBefore('=')) to decode(pair.substringAfter('='))
        }
    }

    // Si la descodificación falla, devuelve el texto tal cual.
    private fun decode(text: String): String = runCatching {
        URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")
    }.getOrDefault(text)
}
