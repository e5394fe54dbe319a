package com.tellarex.core.results

/** A failure of the received-history store, named by its [reason]. */
class ReceivedHistoryStoreException(
    val reason: Reason,
    cause: Throwable? = null,
) : Exception(reason.name, cause) {
    /**
     * Each constant's name is also the exception message.
     */
    enum class Reason {
        READ_FAILED,
        DECODE_FAILED,
        WRITE_FAILED,
    }
}
