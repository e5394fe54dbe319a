package com.tellarex.core.update

/** What the user last dismissed and when — persisted so a closed notice stays hidden for [AppUpdateDecision.COOLDOWN_MILLIS]. */
data class DismissedUpdateNotice(val playStore: Boolean, val versionCode: Int, val atMillis: Long) {

    /**
     * Example: (false, 42, 5000) encodes as "apk:42:5000"; no field can contain ':', so decode
     * splits it back into exactly three parts.
     */
    internal fun encoded(): String = "${if (playStore) "play" else "apk"}:$versionCode:$atMillis"

    companion object {
        // Parses the `kind:versionCode:atMillis` form written by [encoded]; anything malformed yields null.
        fun decode(raw: String?): DismissedUpdateNotice? {
            val parts = raw?.split(':') ?: return null
            if (parts.size != 3 || parts[0] !in listOf("apk", "play")) return null
            return DismissedUpdateNotice(parts[0] == "play", parts[1].toIntOrNull() ?: return null, parts[2].toLongOrNull() ?: return null)
        }
    }
}
