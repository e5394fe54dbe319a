package com.tellarex.app

import android.content.Context
import io.sentry.Breadcrumb
import io.sentry.android.core.SentryAndroid

/**
 * Privacy-first Sentry wiring:
 *  - no screenshots, no view hierarchy and no auto session tracking;
 *  - `sendDefaultPii = false`, with the Sentry user and request objects stripped
 *    before every event leaves the device;
 *  - performance tracing stays off (the sample rate is set to null).
 */
internal object SentryInit {

    /** This build names no Sentry project: the DSN is empty, so [start] leaves Sentry off. */
    private const val DSN = ""

    /**
     * Starts the Sentry SDK against [context]. No-ops if the DSN is empty.
     */
    fun start(context: Context) {
        if (DSN.isEmpty()) return
        SentryAndroid.init(context) { options ->
            options.dsn = DSN
            options.isSendDefaultPii = false
            // No screenshots or view hierarchy attachments.
            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
            // Performance tracing off.
            options.tracesSampleRate = null
            options.isEnableAutoSessionTracking = false
            options.environment = "release"
            options.release = "onepadel-android@1.5+13"
            options.setTag("device", "phone")
            // Drop http breadcrumbs and scrub ?query / #fragment from URLs.
            options.setBeforeBreadcrumb { breadcrumb, _ -> scrub(breadcrumb) }
            // Runs on every event, so user and request data attached by the SDK never leaves the
            // device.
            options.setBeforeSend { event, _ ->
                event.user = null
                event.request = null
                event
            }
        }
    }

    internal fun scrub(breadcrumb: Breadcrumb): Breadcrumb? {
        // Http breadcrumbs are dropped whole; other types are kept.
        if (breadcrumb.type == "http") return null
        // A breadcrumb without a url entry is returned unchanged.
        val url = breadcrumb.data["url"]?.toString()
        if (url != null) {
            // For example, "/a?b=1#c" becomes "/a"; the query is cut first, then any remaining
            // fragment.
            breadcrumb.setData("url", url.substringBefore('?').substringBefore('#'))
        }
        return breadcrumb
    }
}
