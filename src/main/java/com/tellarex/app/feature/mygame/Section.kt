package com.tellarex.app.feature.mygame

/** The sections of the My Game screen. */
internal enum class Section { Summary, History }
