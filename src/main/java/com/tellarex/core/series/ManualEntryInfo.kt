package com.tellarex.core.series

/**
 * Pure decisions behind the entry view. The title reads differently depending on who is looking
 * at it, and the organizer's name may be missing entirely.
 */
object ManualEntryInfo {

    /** Whose game the person is joining. */
    sealed interface Who {
        /** The viewer is the one who created the series. */
        data object You : Who

        /** Somebody else, known by first name. */
        data class Organizer(val firstName: String) : Who

        /** Somebody else, and not even a first name to point at. */
        data object SomeOrganizer : Who
    }

    /**
     * The organizer's name, trimmed. Blank covers both an absent name and a blank one, so every
     * call site means the same thing by it.
     */
    fun shownName(name: String?): String? {
        val trimmed = name?.trim()
        // Whitespace-only input trims to empty and so returns null, the same as null input.
        return trimmed?.takeIf { it.isNotEmpty() }
    }

    /**
     * Being the organizer wins even when a name is present, and a null context falls through to
     * SomeOrganizer.
     */
    fun who(context: ManualEntryContext?): Who {
        if (context?.viewerIsOrganizer == true) return Who.You
        // The name is trimmed before the check, so a whitespace-only name counts as missing and "
        // Ana " becomes Organizer("Ana").
        val name = context?.organizerFirstName?.trim()
        return if (name.isNullOrEmpty()) Who.SomeOrganizer else Who.Organizer(name)
    }

    /**
     * Where the web app lives. When the series does not carry its own link, the app's home is
     * used.
     */
    fun shareUrl(context: ManualEntryContext?): String =
        context?.shareUrl ?: "https://app.example"

    /**
     * The organizer's first name: the first space-separated token of their display name.
     *
     * Blank or missing names collapse to null so the caller picks a generic fallback rather than
     * speaking an empty name.
     */
    fun firstName(name: String?): String? =
        name?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.split(' ')
            ?.firstOrNull { it.isNotEmpty() }
}
