package com.tellarex.core.update

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [RemoteVersionClient] backed by OkHttp against the hosted `android/version.json` feed. The constructor has
 * defaults so it can be built with no arguments. Any failure resolves to null (fail silent).
 */
class HttpRemoteVersionClient(
    private val url: String = DEFAULT_URL,
    client: OkHttpClient = OkHttpClient(),
    timeoutSeconds: Long = 10,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : RemoteVersionClient {

    /**
     * Derived from the given client so its settings are kept; the call timeout bounds the whole
     * request, including reading the body.
     */
    private val http: OkHttpClient = client.newBuilder()
        .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .build()

    /**
     * execute() blocks, so the request runs on the dispatcher, IO by default, off the caller's
     * thread.
     */
    override suspend fun fetch(): RemoteAppVersion? = withContext(dispatcher) {
        runCatching {
            val request = Request.Builder().url(url).build()
            // use closes the response on every path, including the early null return.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                json.decodeFromString<RemoteAppVersion>(response.body.string())
            }
        }.getOrNull() // a non-2xx, bad body, timeout, or no-network all surface as null, never a throw
    }

    companion object {
        const val DEFAULT_URL = "https://updates.example/android/version.json"

        // Tolerant of feed fields this client doesn't model without breaking the parse.
        private val json = Json { ignoreUnknownKeys = true }
    }
}
