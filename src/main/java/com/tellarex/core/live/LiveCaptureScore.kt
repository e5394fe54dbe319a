/*
 * Pairs two optional integer scores, both null unless given; data class gives value equality and
 * copy.
 */
package com.tellarex.core.live

data class LiveCaptureScore(
    val score1: Int? = null,
    val score2: Int? = null,
)
