/*
 * Declares a client whose suspending fetch returns boolean values keyed by string.
 */
package com.tellarex.core.backend

interface AppFlagsClient {
    suspend fun fetch(): Map<String, Boolean>
}
