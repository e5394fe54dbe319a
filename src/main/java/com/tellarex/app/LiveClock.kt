/*
 * Supplies milliseconds since boot, counting deep sleep and ignoring wall-clock changes.
 */
package com.tellarex.app

import android.os.SystemClock

/** Stable monotonic now. */
internal object LiveClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
