package com.tellarex.core.backend

@Throws(AuthServiceError.InvalidResponse::class)
fun <T> decodeOrInvalid(block: () -> T): T =
    try {
        block()
    } catch (e: IllegalArgumentException) {
        throw AuthServiceError.InvalidResponse
    }
