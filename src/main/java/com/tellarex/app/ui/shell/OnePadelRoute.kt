/*
 * Lists the shell's navigation destinations as Navigation 3 keys. Being serializable lets a back
 * stack of these values be saved and restored. Data classes carry the id of the entity they open,
 * and data objects need no arguments.
 */
package com.tellarex.app.ui.shell

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Typed navigation destinations. One NavKey per destination. */
@Serializable
sealed interface OnePadelRoute : NavKey {
    /**
     * The selected tab is part of the key, so Root(a) and Root(b) count as different destinations
     * when tabs differ.
     */
    @Serializable data class Root(val tab: OnePadelTab) : OnePadelRoute
    @Serializable data object Account : OnePadelRoute
    @Serializable data object Privacy : OnePadelRoute
    @Serializable data object BlockedPeople : OnePadelRoute
    @Serializable data object AddPhone : OnePadelRoute
    @Serializable data object Settings : OnePadelRoute
    @Serializable data object TiebreakDefaults : OnePadelRoute
    @Serializable data object KocChampionDefaults : OnePadelRoute
    @Serializable data class Occurrence(val occurrenceId: String) : OnePadelRoute
    @Serializable data class OpenReta(val occurrenceId: String) : OnePadelRoute
    @Serializable data object OpenRetas : OnePadelRoute
    @Serializable data class Series(val seriesId: String) : OnePadelRoute
    @Serializable data class Tournament(val tournamentId: String) : OnePadelRoute
    /**
     * followsOnWatch defaults to true, so LiveFollow("x") equals LiveFollow("x", true).
     */
    @Serializable data class LiveFollow(val occurrenceId: String, val followsOnWatch: Boolean = true) : OnePadelRoute
    @Serializable data class Person(val personId: String) : OnePadelRoute
}
