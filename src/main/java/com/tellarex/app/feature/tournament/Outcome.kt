package com.tellarex.app.feature.tournament

/**
 * Three-way match result, visible only within this file.
 */
private enum class Outcome { Won, Lost, Tied }
