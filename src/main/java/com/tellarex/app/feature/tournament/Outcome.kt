package com.tellarex.app.feature.tournament

/**
 * Three-way match result.
 */
internal enum class Outcome { Won, Lost, Tied }
