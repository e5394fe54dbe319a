package com.tellarex.app.ui.format

/**
 * Contenido de "Reglas" de un formato.
 */
class FormatRulesContent(
    val orderInSeven: Int?,
    /** Sub-title inside the rules card. */
    val cardTitle: String?,
    val rules: List<String>,
    val players: Spec,
    val classification: Spec,
) {
    /**
     * One label and value pair in the rules card, such as players or classification.
     */
    class Spec(val label: String, val value: String)
}
