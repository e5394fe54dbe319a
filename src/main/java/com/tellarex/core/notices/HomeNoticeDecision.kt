/*
 * Chooses at most one home notice for the given platform, app version, dismissals and languages,
 * and resolves its localized copy and action link. pick filters and orders the candidates, and
 * show turns each into a ShownHomeNotice through text, which handles language fallback.
 * fitsVersion compares dotted numeric versions with parse and compare.
 */
package com.tellarex.core.notices

object HomeNoticeDecision {

    const val ANDROID = "android"

    /**
     * Higher priority wins, then later startsAt, then smaller id. A notice without usable text is
     * skipped in favour of the next one. Dismissal only hides notices marked dismissible.
     */
    fun pick(
        notices: List<HomeNotice>,
        platform: String,
        appVersion: String,
        dismissed: Set<String>,
        languageTags: List<String>,
    ): ShownHomeNotice? =
        notices
            .asSequence()
            .filter { platform in it.platforms }
            .filter { fitsVersion(appVersion, it.minVersion, it.maxVersion) }
            .filter { !(it.dismissible && it.id in dismissed) }
            .sortedWith(
                compareByDescending<HomeNotice> { it.priority }
                    .thenByDescending { it.startsAt }
                    .thenBy { it.id }
            )
            .mapNotNull { notice -> notice.show(languageTags) }
            .firstOrNull()

    /** Exact language, then its primary subtag, then English; incomplete rows are unusable. */
    fun text(
        texts: Map<String, HomeNoticeText>,
        languageTags: List<String>,
    ): HomeNoticeText? {
        // Keys are lowercased so they match the lowercased candidates; keys differing only by case
        // collapse to one.
        val catalog = texts.mapKeys { it.key.lowercase() }
        val candidates =
            languageTags
                .flatMap { tag ->
                    val full = tag.replace('_', '-').lowercase()
                    // For example "pt_BR" yields "pt-br" then "pt".
                    listOf(full, full.substringBefore('-'))
                } + "en"
        return candidates.firstNotNullOfOrNull { candidate ->
            catalog[candidate]?.takeIf { it.title.isNotBlank() && it.body.isNotBlank() }
        }
    }

    fun fitsVersion(
        appVersion: String,
        min: String?,
        max: String?,
    ): Boolean {
        // With no bounds, any version fits, even an unparsable one.
        if (min == null && max == null) return true
        // An unparsable app version fails every bounded notice.
        val current = parse(appVersion) ?: return false
        // An unparsable bound is ignored rather than excluding the notice.
        min?.let { value -> parse(value)?.let { if (compare(current, it) < 0) return false } }
        max?.let { value -> parse(value)?.let { if (compare(current, it) > 0) return false } }
        return true
    }

    private fun HomeNotice.show(languageTags: List<String>): ShownHomeNotice? {
        val copy = text(texts, languageTags) ?: return null
        // Non-https links are dropped.
        val safeUrl = actionUrl?.takeIf { it.startsWith("https://") }
        val label = copy.action?.takeIf { it.isNotBlank() }
        // Label and URL are shown only together, so if either is missing both are dropped.
        val pairActionWithUrl = safeUrl != null && label != null
        return ShownHomeNotice(
            id = id,
            title = copy.title,
            body = copy.body,
            actionLabel = if (pairActionWithUrl) label else null,
            actionUrl = if (pairActionWithUrl) safeUrl else null,
            dismissible = dismissible,
        )
    }

    /**
     * Any non-numeric segment, such as in "1.2-beta", makes the whole result null.
     */
    private fun parse(version: String): List<Int>? =
        version
            .trim()
            .split('.')
            .map { segment -> segment.toIntOrNull() ?: return null }
            .takeIf { it.isNotEmpty() }

    private fun compare(a: List<Int>, b: List<Int>): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            // Missing segments count as zero, so 1.2 equals 1.2.0, and 1.10 is newer than 1.9.
            val delta = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (delta != 0) return delta
        }
        return 0
    }
}
