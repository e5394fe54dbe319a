package com.tellarex.app.ui.shell

/**
 * Ordinals follow declaration order, so reordering changes ordinal and compareTo results.
 */
enum class OnePadelWelcomeStep { GLANCE, SIGN_IN, PROFILE_SETUP }
