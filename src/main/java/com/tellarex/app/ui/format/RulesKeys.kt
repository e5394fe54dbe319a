package com.tellarex.app.ui.format

/**
 * The string resource ids for one dialect's rules copy. The order/title are optional.
 */
private class RulesKeys(
    val order: Int?,
    val title: Int?,
    val rules: List<Int>,
    val players: Int,
    val classification: Int,
)
