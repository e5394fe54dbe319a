package com.tellarex.app.feature.setup

import com.tellarex.core.organizer.MasterPage

/**
 * The four setup wizard steps, in order.
 */
enum class SetupStep {
    /**
     * Declaration order is the step order, so moving a constant changes its ordinal.
     */
    Format,

    Players,

    Rules,

    Review;

    companion object {
        /** The step for the given page; any page other than Home, PlayerList or Config maps to Review. */
        fun of(page: MasterPage): SetupStep = when (page) {
            MasterPage.Home -> Format
            MasterPage.PlayerList -> Players
            MasterPage.Config -> Rules
            else -> Review
        }
    }
}
