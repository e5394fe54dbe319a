package com.tellarex.app.platform.health

import android.content.pm.PackageManager
import androidx.health.connect.client.records.Record

/**
 * Acceso mínimo a Health Connect que la app necesita: comprobar si está disponible, leer los
 * permisos concedidos e insertar registros.
 */
interface HealthConnectGateway {
    fun isAvailable(): Boolean

    /**
     * Implementations may throw NameNotFoundException; the annotation exposes it to Java callers.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun grantedPermissions(): Set<String>

    suspend fun insert(records: List<Record>)
}
