package com.tellarex.core.organizer

import com.tellarex.engine.FormatValidationError

/** What can fail while configuring a tournament. */
public sealed interface OrganizerError {
    /** A structural rule of the chosen format (pairs, team size, courts...). */
    public data class Validation(val error: FormatValidationError) : OrganizerError

    /** The entered player count makes the tournament unrunnable. */
    public data object InvalidPlayerCount : OrganizerError

    /** The engine couldn't build a valid next round. */
    public data object GenerationFailed : OrganizerError

    /** A level score was attempted without naming the clash winner. */
    public data object LevelScoreRequiresWinner : OrganizerError

    /** A score was attempted with a negative value in either slot. */
    public data object NegativeScore : OrganizerError

    /** Close was tapped while one or more matches weren't scored. */
    public data object IncompleteRoundResults : OrganizerError

    /**
     * This covers any failure the cases above don't. Unlike those objects, two Unexpected values
     * are equal only when their description text matches, so compare by type when any unexpected
     * failure should count.
     */
    public data class Unexpected(val description: String) : OrganizerError
}
