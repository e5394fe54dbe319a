/*
 * Turns an Instant into the string form produced by IsoDates.millis.
 */
package com.tellarex.core.live

import com.tellarex.core.backend.IsoDates
import java.time.Instant

object LiveFollowing {
    fun iso(instant: Instant): String = IsoDates.millis(instant)
}
