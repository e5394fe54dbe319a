package com.tellarex.app.platform.health

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record

/**
 * Implementación Android de [HealthConnectGateway] sobre `androidx.health.connect`.
 *
 * [client] se crea de forma perezosa, en el primer uso.
 */
class AndroidHealthConnect(context: Context) : HealthConnectGateway {

    /**
     * Application context, so the long-lived client doesn't keep an Activity alive.
     */
    private val app = context.applicationContext

    /**
     * Not created until needed, so isAvailable can run without building the client.
     */
    private val client: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(app) }

    override fun isAvailable(): Boolean =
        // Bajo Robolectric se da por no disponible.
        if (Build.FINGERPRINT == "robolectric") false else try {
            HealthConnectClient.getSdkStatus(app) == HealthConnectClient.SDK_AVAILABLE
        } catch (t: Throwable) {
            // Cualquier fallo al consultar el estado se trata como "no disponible".
            false
        }

    /**
     * Declares the checked exception for Java callers; Kotlin doesn't enforce it.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override suspend fun grantedPermissions(): Set<String> =
        client.permissionController.getGrantedPermissions()

    override suspend fun insert(records: List<Record>) {
        client.insertRecords(records)
    }
}
