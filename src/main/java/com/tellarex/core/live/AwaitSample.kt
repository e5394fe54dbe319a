/*
 * Suspends until the deferred sample completes, then returns its nullable Boolean result.
 */
package com.tellarex.core.live

import kotlinx.coroutines.Deferred

private suspend fun awaitSample(sample: Deferred<Boolean?>): Boolean? = sample.await()
