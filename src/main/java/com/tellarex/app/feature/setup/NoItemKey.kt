/*
 * A key function that ignores its item and always returns null.
 */
package com.tellarex.app.feature.setup

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(raw: Any?): Nothing? = null
}
