package com.tellarex.core.backend

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Live [AppFlagsClient] over the Supabase `app_flags` RPC, which answers one `{name: enabled}` object. */
class SupabaseAppFlagsClient(private val http: SupabaseHttp) : AppFlagsClient {
    override suspend fun fetch(): Map<String, Boolean> {
        http.requireConfigured()
        val response = http.rpcReturning("app_flags", "{}")
        return try {
            backendJson.decodeFromString(MapSerializer(String.serializer(), Boolean.serializer()), response)
        } catch (e: IllegalArgumentException) {
            throw AuthServiceError.InvalidResponse
        }
    }
}
