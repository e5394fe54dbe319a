package com.tellarex.app.feature.mygame

/** The sections of the My Game screen. */
private enum class Section { Summary, History }
