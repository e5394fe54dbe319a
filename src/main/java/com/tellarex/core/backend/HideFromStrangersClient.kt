package com.tellarex.core.backend

/** Reads and updates the Hide-from-Strangers setting. */
interface HideFromStrangersClient {
    /**
     * True when Hide-from-Strangers is currently enabled for this account.
     */
    suspend fun hideFromStrangersSetting(): Boolean
    suspend fun setHideFromStrangers(enabled: Boolean)
}
