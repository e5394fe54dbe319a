package com.tellarex.core.backend

/**
 * A refusal identified by a stable reason code.
 */
interface ServerRule {
    /**
     * The sole member, so through this interface the code alone tells refusals apart.
     */
    val code: String
}
