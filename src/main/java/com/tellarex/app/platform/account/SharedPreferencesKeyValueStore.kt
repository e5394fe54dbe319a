package com.tellarex.app.platform.account

import android.content.Context
import com.tellarex.core.backend.KeyValueStore
import kotlinx.serialization.json.Json

/**
 * [KeyValueStore] over one private SharedPreferences file. A missing Int reads as 0; string lists
 * are kept in order as a JSON array.
 */
class SharedPreferencesKeyValueStore(context: Context) : KeyValueStore {
    private val prefs = context.getSharedPreferences("onepadel", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    // A null value removes the key.
    override fun putString(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    override fun getInt(key: String): Int = prefs.getInt(key, 0)

    override fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    // An unreadable list reads as empty.
    override fun getStringList(key: String): List<String> =
        prefs.getString(key, null)
            ?.let { runCatching { Json.decodeFromString<List<String>>(it) }.getOrNull() }
            .orEmpty()

    override fun putStringList(key: String, value: List<String>) {
        prefs.edit().putString(key, Json.encodeToString(value)).apply()
    }
}
