/*
 * Wraps an HTTP status code and the raw body bytes.
 */
package com.tellarex.core.backend

class HttpReply(val code: Int, val body: ByteArray) {
    val isSuccess: Boolean get() = code in 200..299
    val text: String get() = body.decodeToString()

    /**
     * Returns this for a 2xx code so calls can chain; otherwise throws the exception mapError
     * builds, postgrestError by default.
     */
    fun requireSuccess(mapError: (HttpReply) -> Exception = ::postgrestError): HttpReply {
        if (!isSuccess) throw mapError(this)
        return this
    }
}
