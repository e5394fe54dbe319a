package com.tellarex.core.backend

/**
 * Reglas de validación de sede que puede devolver el servidor.
 */
enum class ConvocatoriaSiteRule(
    override val code: String,
) : ServerRule {
    /**
     * Each code must match the server string exactly, or `from` cannot recognise it.
     */
    FORBIDDEN("site_forbidden"),
    OCCURRENCE_CLOSED("site_occurrence_closed"),
    NAME_REQUIRED("site_name_required"),
    NAME_TOO_LONG("site_name_too_long"),
    ADDRESS_TOO_LONG("site_address_too_long"),
    NOTES_TOO_LONG("site_notes_too_long"),
    COORDINATES_INVALID("site_coordinates_invalid"),
    ;

    companion object {
        /**
         * Longitudes máximas de los campos de sede.
         */
        const val MAX_NAME_LENGTH = 80
        const val MAX_ADDRESS_LENGTH = 160
        const val MAX_NOTES_LENGTH = 500

        fun from(serverMessage: String): ConvocatoriaSiteRule? =
            ruleIn(entries, serverMessage)
    }
}
