package com.tellarex.app

import com.tellarex.core.organizer.MasterPage

// Whether this page counts as on-court; the setup pages (home, player list,
// config, ready) do not.
private fun MasterPage.isOnCourt(): Boolean =
    when (this) {
        // With no else branch, a new MasterPage case must be classified here before this compiles.
        MasterPage.Home, MasterPage.PlayerList,
        MasterPage.Config, MasterPage.Ready -> false
        is MasterPage.Round, is MasterPage.ResultInput,
        MasterPage.Standings, MasterPage.Session -> true
    }
