/*
 * Composable helpers that turn engine and organizer values (format ids, validation errors,
 * standings criteria, champion rules) into localised text through Android string and plural
 * resources. They read resources through stringResource and pluralStringResource, so they can only
 * be called during composition. Each helper maps a case to a resource id, sometimes with format
 * arguments, and some have a fallback: the descriptor's own text, the classic label, or null.
 * setupText hands wrapped validation errors to validationText, so both show the same wording.
 */
package com.tellarex.app.feature.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R
import com.tellarex.core.organizer.OrganizerError
import com.tellarex.engine.FormatDescriptor
import com.tellarex.engine.FormatValidationError
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.StandingsCriterion
import com.tellarex.engine.TournamentFormatID

/** Localised format description; falls back to the descriptor's own short description. */
@Composable
fun formatDescription(descriptor: FormatDescriptor): String = when {
    // Branches are checked from top to bottom, so the King of the Court case with fixed pairs must
    // stay above the plain King of the Court case, or every King of the Court descriptor would get
    // the rotating text.
    descriptor.id == TournamentFormatID.AMERICANO ->
        stringResource(R.string.setup_format_desc_americano)
    descriptor.id == TournamentFormatID.MEXICANO ->
        stringResource(R.string.setup_format_desc_mexicano)
    descriptor.id == TournamentFormatID.MIXICANO ->
        stringResource(R.string.setup_format_desc_mixicano)
    descriptor.id == TournamentFormatID.BEAT_THE_BOX ->
        stringResource(R.string.setup_format_desc_beat_the_box)
    descriptor.id == TournamentFormatID.MONRAD ->
        stringResource(R.string.setup_format_desc_monrad)
    descriptor.id == TournamentFormatID.ROUND_ROBIN_FIXED ->
        stringResource(R.string.setup_format_desc_round_robin)
    descriptor.id == TournamentFormatID.AMERICANO_MEZCLA ->
        stringResource(R.string.setup_format_desc_mix_americano)
    descriptor.id == TournamentFormatID.TEAM_MEXICANO ->
        stringResource(R.string.setup_format_desc_team_mexicano)
    descriptor.id == TournamentFormatID.KING_OF_THE_COURT && descriptor.hasFixedPairs ->
        stringResource(R.string.setup_format_desc_koc_fixed)
    descriptor.id == TournamentFormatID.KING_OF_THE_COURT ->
        stringResource(R.string.setup_format_desc_koc_rotating)
    descriptor.id == TournamentFormatID.QUEUE_KING_OF_COURT ->
        stringResource(R.string.setup_format_desc_queue_koc)
    else -> descriptor.shortDescription
}

/** Label for a format's variant. */
@Composable
fun variantName(format: TournamentFormatID): String = when (format) {
    // Only this format gets the mixed label. Any id not listed here, including MEXICANO and
    // KING_OF_THE_COURT, falls through to the classic label.
    TournamentFormatID.AMERICANO_MEZCLA -> stringResource(R.string.setup_variant_mixed)
    TournamentFormatID.ROUND_ROBIN_FIXED,
    TournamentFormatID.TEAM_MEXICANO -> stringResource(R.string.setup_variant_fixed_pairs)
    else -> stringResource(R.string.setup_variant_classic)
}

/**
 * In each pluralStringResource call the first number is the count that picks the plural form and
 * the rest are format arguments. For InsufficientPlayers with minimum 4 and actual 1, the count 1
 * picks the singular form, which is then filled with 4 and 1.
 */
@Composable
fun validationText(error: FormatValidationError): String = when (error) {
    is FormatValidationError.InsufficientPlayers ->
        pluralStringResource(
            R.plurals.setup_validation_insufficient_players, error.actual, error.minimum, error.actual,
        )
    is FormatValidationError.PlayerCountNotMultiple ->
        stringResource(R.string.setup_validation_not_multiple, error.of)
    is FormatValidationError.GenderImbalance ->
        stringResource(R.string.setup_validation_gender_imbalance, error.males, error.females)
    // RequiresEqualGender and RequiresClubAssignment are matched by equality without is, so each
    // is a single object with no fields to format.
    FormatValidationError.RequiresEqualGender ->
        stringResource(R.string.setup_validation_equal_gender)
    is FormatValidationError.RequiresGenderAssignment ->
        pluralStringResource(
            R.plurals.setup_validation_gender_assignment, error.missing, error.missing,
        )
    FormatValidationError.RequiresClubAssignment ->
        stringResource(R.string.setup_validation_club_assignment)
    is FormatValidationError.RequiresMinimumCourts ->
        stringResource(R.string.setup_validation_minimum_courts, error.courts)
    is FormatValidationError.CourtCountOutOfRange ->
        stringResource(R.string.setup_validation_court_count, error.minimum, error.maximum)
    is FormatValidationError.Custom -> error.message
}

/**
 * Any OrganizerError case not listed yields null, leaving the caller to decide what to show.
 */
@Composable
fun OrganizerError.setupText(): String? = when (this) {
    is OrganizerError.Validation -> validationText(error)
    OrganizerError.InvalidPlayerCount -> stringResource(R.string.setup_error_invalid_player_count)
    // The nested stringResource resolves a shared common term and passes it as the first format
    // argument of the outer string.
    OrganizerError.GenerationFailed ->
        stringResource(R.string.setup_error_generation_failed, stringResource(R.string.common_term_one))
    is OrganizerError.Unexpected ->
        stringResource(R.string.setup_error_unexpected, stringResource(R.string.common_term_one), description)
    else -> null
}

/** "N players · M courts · K resting" summary line; the resting part is omitted when zero. */
@Composable
fun courtsAndRest(count: Int, courts: Int, resting: Int): String {
    // The count is passed twice, once to pick the plural form and once as the number in the text.
    // With count 8, courts 2 and resting 0 this builds only the players and courts parts, joined
    // by " · ".
    var s = "${pluralStringResource(R.plurals.setup_players_count, count, count)} · " +
        pluralStringResource(R.plurals.setup_courts_count, courts, courts)
    // Only a resting count of exactly zero is left out; any other value appends a third part.
    if (resting != 0) {
        s = "$s · ${pluralStringResource(R.plurals.setup_resting_count, resting, resting)}"
    }
    return s
}

@Composable
fun StandingsCriterion.localizedName(): String = stringResource(
    when (this) {
        // The when has no else branch, so adding a StandingsCriterion value stops this from
        // compiling until it is given a resource.
        StandingsCriterion.POINTS -> R.string.setup_criterion_points
        StandingsCriterion.WINS -> R.string.setup_criterion_wins
        StandingsCriterion.DIFF -> R.string.setup_criterion_diff
    },
)

@Composable
fun KOCChampionRule.localizedName(): String = stringResource(
    when (this) {
        // This when is also exhaustive over the enum without an else branch, so a new
        // KOCChampionRule value needs a resource here.
        KOCChampionRule.LAST_COURT_WINNER -> R.string.setup_koc_champion_last_court
        KOCChampionRule.STANDINGS_LEADER -> R.string.setup_koc_champion_standings
    },
)
