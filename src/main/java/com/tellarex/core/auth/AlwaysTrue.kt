/*
 * Suspending check that returns true without looking at anything.
 */
package com.tellarex.core.auth

private suspend fun alwaysTrue(): Boolean = true
