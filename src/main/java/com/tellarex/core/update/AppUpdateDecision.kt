package com.tellarex.core.update

/**
 * Pure decision logic for the in-app update notice: given the installed build, which channel installed it,
 * what the version feed advertises, and when/what the user last dismissed, decide which single notice —if
 * any— to show.
 */
object AppUpdateDecision {

    /** Three days: a dismissed notice does not reappear sooner than this. */
    const val COOLDOWN_MILLIS: Long = 3L * 24 * 60 * 60 * 1000

    /**
     * @param installedVersionCode the running build's `versionCode`.
     * @param installedFromPlay true when the running build came from Google Play — no in-app notice is ever
     *   shown for it.
     * @param remote the parsed feed entry, or null when the fetch or parse failed (no notice).
     * @param dismissed the notice the user last dismissed, or null if none.
     * @param nowMillis the current time, for the cooldown comparison.
     */
    fun decide(
        installedVersionCode: Long,
        installedFromPlay: Boolean,
        remote: RemoteAppVersion?,
        dismissed: DismissedUpdateNotice?,
        nowMillis: Long,
    ): AppUpdateNotice {
        // Checked first: a Play install or a failed fetch never shows a notice, whatever was
        // dismissed.
        if (installedFromPlay || remote == null) return AppUpdateNotice.None

        val notice = when {
            // A Play-flagged feed entry wins without any version comparison.
            remote.playStore -> AppUpdateNotice.OnGooglePlay
            // Needs a strictly newer build and an https link; otherwise None is returned before
            // the dismissal check.
            remote.versionCode > installedVersionCode &&
                remote.apkUrl.startsWith("https://") -> AppUpdateNotice.NewVersion(remote.apkUrl)
            else -> return AppUpdateNotice.None
        }

        // The dedupe key is (playStore, versionCode) rather than versionCode alone.
        if (dismissed != null && dismissed.playStore == remote.playStore && dismissed.versionCode == remote.versionCode) {
            val ageMillis = nowMillis - dismissed.atMillis
            // Half-open range: a negative age (clock moved back) or an age of exactly 259,200,000
            // ms shows the notice again.
            if (ageMillis in 0 until COOLDOWN_MILLIS) return AppUpdateNotice.None
        }
        return notice
    }
}
