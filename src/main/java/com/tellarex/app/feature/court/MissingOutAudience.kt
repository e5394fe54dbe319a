package com.tellarex.app.feature.court

/** Who the What-I'm-missing strip is for — a live viewer or the players in court. */
enum class MissingOutAudience { Viewer, Players }
