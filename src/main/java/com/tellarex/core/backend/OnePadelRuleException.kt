package com.tellarex.core.backend

/**
 * A rule the server refused the change on; the message is the rule's code.
 */
class OnePadelRuleException(val rule: ServerRule) : Exception(rule.code)
