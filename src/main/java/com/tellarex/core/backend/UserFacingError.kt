/*
 * Names each failure kind the person is shown and gives the string key of its localised text, and
 * UserFacingMessage pairs one entry with the arguments for that text. Entries sit in groups by
 * area, split by blank lines. Every key is "error_" followed by the constant's name in lower case,
 * so NO_CONNECTION gives "error_no_connection".
 */
package com.tellarex.core.backend

/**
 * A failure the person actually needs to hear about. Each entry carries the
 * name of the localised message for it.
 */
enum class UserFacingError(val resourceName: String) {
    /**
     * Kotlin gives each entry an ordinal in declaration order, so inserting an entry before the
     * end shifts the ordinal of every later entry, while each name and resourceName stays the
     * same.
     */
    NO_CONNECTION("error_no_connection"),
    TIMEOUT("error_timeout"),
    UNREACHABLE("error_unreachable"),
    SESSION_EXPIRED("error_session_expired"),
    /**
     * GENERIC, like every entry, is one constant with one key, so all cases mapped to it show the
     * same text.
     */
    GENERIC("error_generic"),

    WRONG_PASSWORD("error_wrong_password"),
    PROVIDER_UNAVAILABLE("error_provider_unavailable"),
    UNEXPECTED_RESPONSE("error_unexpected_response"),
    SIGN_IN_CANCELLED("error_sign_in_cancelled"),

    FEATURE_NOT_DEPLOYED("error_feature_not_deployed"),
    DELETE_NOT_DONE("error_delete_not_done"),
    LIVE_UNSUPPORTED_SCHEMA("error_live_unsupported_schema"),
    /**
     * Organizer checks have a separate entry per area, here and at MANUAL_NOT_ORGANIZER,
     * HOMONYM_NOT_ORGANIZER, LIVE_ORGANIZER_ONLY and INVITES_ORGANIZER_ONLY, each with its own
     * key, so their texts can differ.
     */
    LIVE_NOT_ORGANIZER("error_live_not_organizer"),

    LIVE_NOT_AVAILABLE("error_live_not_available"),

    MANUAL_OCCURRENCE_FULL("error_manual_occurrence_full"),
    MANUAL_NAME_TAKEN("error_manual_name_taken"),
    MANUAL_ALREADY_LISTED("error_manual_already_listed"),
    MANUAL_NAME_REQUIRED("error_manual_name_required"),
    MANUAL_NAME_TOO_LONG("error_manual_name_too_long"),
    MANUAL_NOT_OPEN("error_manual_not_open"),
    MANUAL_NOT_ORGANIZER("error_manual_not_organizer"),
    MANUAL_ENTRY_NOT_FOUND("error_manual_entry_not_found"),

    HOMONYM_NOT_MERGEABLE("error_homonym_not_mergeable"),
    HOMONYM_NOTHING_TO_MARK("error_homonym_nothing_to_mark"),
    HOMONYM_NOT_ORGANIZER("error_homonym_not_organizer"),

    SITE_NAME_REQUIRED("error_site_name_required"),
    SITE_NAME_TOO_LONG("error_site_name_too_long"),
    SITE_ADDRESS_TOO_LONG("error_site_address_too_long"),
    SITE_NOTES_TOO_LONG("error_site_notes_too_long"),
    SITE_COORDINATES_INVALID("error_site_coordinates_invalid"),
    SITE_FORBIDDEN("error_site_forbidden"),

    SITE_OCCURRENCE_CLOSED("error_site_occurrence_closed"),

    GUEST_CLAIM_SIGN_IN("error_guest_claim_sign_in"),

    GUEST_CLAIM_NAME_NOT_FOUND("error_guest_claim_name_not_found"),

    GUEST_CLAIM_NOT_FOUND("error_guest_claim_not_found"),
    GUEST_CLAIM_RATE_LIMITED("error_guest_claim_rate_limited"),
    REGISTRATION_NOT_OPEN("error_registration_not_open"),
    REGISTRATION_OPENING_INVALID("error_registration_opening_invalid"),
    /**
     * The three CAPACITY_BELOW_ entries differ only by the suffixes SERIES, DATE and
     * MANUAL_ENTRIES and each has its own key, so a caller picks the entry whose text fits the
     * case.
     */
    CAPACITY_BELOW_CONFIRMED_SERIES("error_capacity_below_confirmed_series"),
    CAPACITY_BELOW_CONFIRMED_DATE("error_capacity_below_confirmed_date"),
    CAPACITY_BELOW_MANUAL_ENTRIES("error_capacity_below_manual_entries"),

    INVITE_LIMIT_REACHED("error_invite_limit_reached"),
    INVITE_DATE_NOT_OPEN("error_invite_date_not_open"),

    FOLLOW_POLICY_NOT_ALLOWED("error_follow_policy_not_allowed"),
    REGISTRATION_BLOCKED("error_registration_blocked"),

    INVITES_SETTING_NOT_DEPLOYED("error_invites_setting_not_deployed"),
    INVITES_ORGANIZER_ONLY("error_invites_organizer_only"),
    PRIORITY_NOT_DEPLOYED("error_priority_not_deployed"),
    PRIORITY_NEEDS_OPENING("error_priority_needs_opening"),
    CAPACITY_MUST_BE_POSITIVE("error_capacity_must_be_positive"),
    DATE_IN_PAST("error_date_in_past"),
    DATE_NOT_EDITABLE("error_date_not_editable"),
    NOT_YOUR_EVENT("error_not_your_event"),
    NEEDS_INVITATION("error_needs_invitation"),
    REGISTRATION_CLOSED("error_registration_closed"),
    OCCURRENCE_NOT_FOUND("error_occurrence_not_found"),
    NO_ACTIVE_REGISTRATION("error_no_active_registration"),

    PERSON_LINKED_ELSEWHERE("error_person_linked_elsewhere"),

    COMPLETE_PROFILE("error_complete_profile"),

    STALE_REVISION("error_stale_revision"),

    SCORES_NOT_SHAREABLE("error_scores_not_shareable"),

    GOOGLE_SIGN_IN_FAILED("error_google_sign_in_failed"),

    WRONG_EMAIL_OR_PASSWORD("error_wrong_email_or_password"),
    EMAIL_NOT_CONFIRMED("error_email_not_confirmed"),

    CODE_EXPIRED("error_code_expired"),
    CODE_INVALID("error_code_invalid"),
    EMAIL_ALREADY_REGISTERED("error_email_already_registered"),

    /**
     * TOO_MANY_ATTEMPTS is a separate entry from GUEST_CLAIM_RATE_LIMITED and
     * WHATSAPP_RATE_LIMITED, so each of those areas gets its own text.
     */
    TOO_MANY_ATTEMPTS("error_too_many_attempts"),

    PASSWORD_TOO_SHORT("error_password_too_short"),

    SIGN_IN_NOT_COMPLETED("error_sign_in_not_completed"),

    LIVE_ORGANIZER_ONLY("error_live_organizer_only"),

    AUTH_INVALID_EMAIL("error_auth_invalid_email"),
    AUTH_MISSING_CODE("error_auth_missing_code"),
    AUTH_MISSING_PASSWORD("error_auth_missing_password"),
    AUTH_MISSING_NAME("error_auth_missing_name"),

    /**
     * WHATSAPP_NOT_ON_WHATSAPP and WHATSAPP_NOT_ON_WHATSAPP_NO_NUMBER are separate entries with
     * separate keys, and the longer name contains the whole shorter one, giving
     * "error_whatsapp_not_on_whatsapp_no_number".
     */
    WHATSAPP_NOT_ON_WHATSAPP("error_whatsapp_not_on_whatsapp"),
    WHATSAPP_NOT_ON_WHATSAPP_NO_NUMBER("error_whatsapp_not_on_whatsapp_no_number"),
    WHATSAPP_INVALID_PHONE("error_whatsapp_invalid_phone"),
    WHATSAPP_SEND_FAILED("error_whatsapp_send_failed"),
    WHATSAPP_RATE_LIMITED("error_whatsapp_rate_limited"),
    WHATSAPP_NOT_AVAILABLE("error_whatsapp_not_available"),
    WHATSAPP_NETWORK("error_whatsapp_network"),
    WHATSAPP_CODE_INCOMPLETE("error_whatsapp_code_incomplete"),
    WHATSAPP_CODE_REJECTED("error_whatsapp_code_rejected"),
    WHATSAPP_PHONE_IN_USE("error_whatsapp_phone_in_use"),
    WHATSAPP_NEEDS_ACCOUNT("error_whatsapp_needs_account"),
    WHATSAPP_UNKNOWN("error_whatsapp_unknown"),
    WHATSAPP_CODE_ALREADY_SENT("error_whatsapp_code_already_sent"),
    /**
     * Kotlin allows a trailing comma after the last enum entry, so a new entry can be appended
     * after this one without changing this line.
     */
    WHATSAPP_CODE_RESENT("error_whatsapp_code_resent"),
}
