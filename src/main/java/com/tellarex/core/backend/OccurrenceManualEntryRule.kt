package com.tellarex.core.backend

/**
 * Why the server refused to add, rename or remove a manual entry of an occurrence.
 */
enum class OccurrenceManualEntryRule(override val code: String) : ServerRule {
    OCCURRENCE_FULL("manual_occurrence_full"),
    NAME_TAKEN("manual_name_taken"),
    ALREADY_LISTED("manual_already_listed"),
    NAME_REQUIRED("manual_name_required"),
    NAME_TOO_LONG("manual_name_too_long"),
    NOT_OPEN("manual_not_open"),
    NOT_ORGANIZER("manual_not_organizer"),
    ENTRY_NOT_FOUND("manual_entry_not_found"),
    REGISTRATION_NOT_FOUND("manual_registration_not_found");

    companion object {
        fun from(serverMessage: String): OccurrenceManualEntryRule? = ruleIn(entries, serverMessage)
    }
}
