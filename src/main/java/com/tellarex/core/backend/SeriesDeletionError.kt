/*
 * Sealed exception type whose NotDeleted case is a singleton object carrying the message "not
 * deleted".
 */
package com.tellarex.core.backend

public sealed class SeriesDeletionError(message: String) : Exception(message) {
    public data object NotDeleted : SeriesDeletionError("not deleted")
}
