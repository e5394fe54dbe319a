@file:OptIn(ExperimentalSerializationApi::class)

package com.tellarex.core.backend

import java.net.URI
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The wire format of every backend body: snake_case keys for the camelCase properties
 * (`pOccurrenceId` → `p_occurrence_id`), unknown keys ignored, default values (mostly null) left out.
 */
val backendJson: Json = Json {
    namingStrategy = JsonNamingStrategy.SnakeCase
    ignoreUnknownKeys = true
}

/** The id in its canonical (uppercase) spelling, or null when [value] is not a UUID. */
fun canonicalUuid(value: String?): String? =
    value?.let { runCatching { UUID.fromString(it.trim()) }.getOrNull() }?.toString()?.uppercase(Locale.ROOT)

@JvmName("canonicalUuidOf")
fun String?.canonicalUuid(): String? = canonicalUuid(this)

/**
 * An id as the server takes it: the canonical UUID text, the form the app stores and compares (the sync queue, the
 * received results); a value that is not a UUID is sent unchanged.
 */
fun uuidParam(value: String): String = canonicalUuid(value) ?: value

@JvmName("uuidParamOf")
fun String.uuidParam(): String = uuidParam(this)

/** The JSON object in [text], or null when the text is not one. */
fun parseObject(text: String): JsonObject? =
    runCatching { backendJson.parseToJsonElement(text) as? JsonObject }.getOrNull()

/** The string at [key]; null when absent or not a JSON string. */
fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

@JvmName("stringOf")
fun string(obj: JsonObject, key: String): String? = obj.string(key)

/** The object at [key]; null when absent or not an object. */
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

@JvmName("objOf")
fun obj(obj: JsonObject, key: String): JsonObject? = obj.obj(key)

/** The boolean at [key] (`true` or `"true"`); null when absent or not a boolean. */
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/** The trimmed text when it is an absolute http(s) URL with a host; otherwise null. */
fun String?.urlOrNull(): String? {
    val text = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val uri = runCatching { URI(text) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https") || uri.host.isNullOrEmpty()) return null
    return text
}

@JvmName("urlOrNullOf")
fun urlOrNull(value: String?): String? = value.urlOrNull()
