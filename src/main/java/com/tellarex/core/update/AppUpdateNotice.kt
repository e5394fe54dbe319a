/*
 * Closed set of banner outcomes that AppUpdateDecision.decide returns; None shows nothing.
 */
package com.tellarex.core.update

sealed interface AppUpdateNotice {
    data class NewVersion(val apkUrl: String) : AppUpdateNotice
    data object OnGooglePlay : AppUpdateNotice
    data object None : AppUpdateNotice
}
