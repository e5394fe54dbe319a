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

/** The rule among [entries] whose code is the whole server message (surrounding blanks aside), or null. */
fun <T : ServerRule> ruleIn(entries: List<T>, serverMessage: String): T? =
    entries.firstOrNull { it.code == serverMessage.trim() }
