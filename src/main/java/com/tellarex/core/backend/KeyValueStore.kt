package com.tellarex.core.backend

/**
 * Almacén sencillo de clave→valor que cada plataforma implementa con su propio almacenamiento.
 * Guarda cadenas, enteros y listas de cadenas.
 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
    /**
     * Non-nullable, so each implementation must choose what Int a missing key yields.
     */
    fun getInt(key: String): Int
    fun putInt(key: String, value: Int)
    fun getStringList(key: String): List<String>
    fun putStringList(key: String, value: List<String>)
}
