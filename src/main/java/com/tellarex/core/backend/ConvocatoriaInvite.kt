package com.tellarex.core.backend

data class ConvocatoriaInvite(
    val occurrenceId: String,
    val shareToken: String?,
) {
    companion object {
        const val SCHEME: String = "padel"
        const val HOST: String = "convocatoria"

        /** Accepts a convocatoria link, or a bare canonical occurrence UUID
         * (typed by hand). Returns null when nothing matches.
         */
        fun parse(text: String): ConvocatoriaInvite? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            // A whole input that is a UUID skips link parsing and gets no share token.
            canonicalUuid(trimmed)?.let {
                return ConvocatoriaInvite(it, null)
            }
            // Accept a link inside other text; each candidate's id and token
            // are taken from that same link.
            for (token in trimmed.split(unicodeWhitespace)) {
                parseLink(token)?.let { return it }
            }
            return null
        }

        private fun parseLink(candidate: String): ConvocatoriaInvite? {
            val query = OnePadelWebLinks.queryItems(candidate) ?: return null
            val params = buildMap<String, String> {
                query.forEach { (rawName, rawValue) ->
                    putIfAbsent(rawName.lowercase(), rawValue)
                }
            }
            // A missing or non-canonical id rejects the link. A bad token only becomes null.
            val occurrence = canonicalUuid(params["id"]) ?: return null
            return ConvocatoriaInvite(occurrence, canonicalUuid(params["token"]))
        }
    }

    /** Shareable link carrying the occurrence id and, when present, the
     * share token.
     */
    val linkText: String
        get() {
            val items = buildList {
                add("id" to occurrenceId.uuidParam())
                shareToken?.let { add("token" to it.uuidParam()) }
            }
            return OnePadelWebLinks.url(HOST, items)
        }
}
