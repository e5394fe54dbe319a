package com.tellarex.core.series

/** Delivers a name-conflict notice. */
interface ConvocatoriaConflictNotificationCenter {
    suspend fun deliver(notice: ConvocatoriaNameConflictNotice)
}
