/*
 * Suspending source of one platform's home notices, which may return null.
 */
package com.tellarex.core.notices

interface HomeNoticesClient {
    suspend fun fetch(platform: String): List<HomeNotice>?
}
