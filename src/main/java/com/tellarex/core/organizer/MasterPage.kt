/*
 * Lists the organizer's master pages; Round and ResultInput carry the index of the round they
 * show.
 */
package com.tellarex.core.organizer

sealed interface MasterPage {
    data object Home : MasterPage
    data object PlayerList : MasterPage
    data object Config : MasterPage
    data object Ready : MasterPage
    data object Standings : MasterPage
    data class Round(val index: Int) : MasterPage
    data class ResultInput(val index: Int) : MasterPage
    data object Session : MasterPage
}
