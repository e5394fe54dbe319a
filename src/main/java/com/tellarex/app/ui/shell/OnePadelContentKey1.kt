/*
 * Maps any key to navigation3's defaultContentKey, adding no logic of its own.
 */
package com.tellarex.app.ui.shell

import androidx.navigation3.runtime.defaultContentKey

private val OnePadelContentKey1: (Any) -> Any = { key ->
    defaultContentKey(key)
}
