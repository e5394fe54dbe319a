/*
 * Implements WearDataLayer on Play services' Wearable clients. The data client publishes snapshot
 * bytes under a fixed path, and the message client sends acknowledgement bytes to one node. The
 * constructor is private, so instances come only from createOrNull, which returns null when Play
 * services is absent. Callers must therefore handle a missing layer. Each suspend call awaits its
 * Play services Task.
 */
package com.tellarex.app.platform.wear

import android.content.Context
import android.os.Build

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable

import java.util.concurrent.CancellationException

import kotlinx.coroutines.tasks.await

/**
 * The [WearDataLayer] backed by Google Play services' Wearable data and message clients.
 */
class PlayServicesWearDataLayer private constructor(context: Context) : WearDataLayer {

    private val data = Wearable.getDataClient(context)
    private val messages = Wearable.getMessageClient(context)

    override suspend fun isAvailable(): Boolean =
        try {
            // A failed availability check makes await throw, and that exception is turned into
            // false below.
            GoogleApiAvailability.getInstance().checkApiAvailability(data).await()
            true
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as an unavailable
            // API.
            throw cancellation
        } catch (_: Exception) {
            false
        }

    override suspend fun putSnapshot(bytes: ByteArray) {
        // setUrgent requests prompt delivery instead of batched sync, and a failed put propagates
        // from await to the caller.
        data.putDataItem(PutDataRequest.create("/onepadel/snapshot").setData(bytes).setUrgent())
            .await()
    }

    override suspend fun sendAck(nodeId: String, bytes: ByteArray) {
        messages.sendMessage(nodeId, "/onepadel/ack", bytes).await()
    }

    companion object {
        /** Null under Robolectric or when Google Play services is unavailable. */
        fun createOrNull(context: Context): WearDataLayer? {
            if (Build.FINGERPRINT == "robolectric") return null
            val application = context.applicationContext
            val availability = GoogleApiAvailability.getInstance()
            if (availability.isGooglePlayServicesAvailable(application) != ConnectionResult.SUCCESS) {
                return null
            }
            // Both clients are built from the application context rather than the context the
            // caller passed in.
            return PlayServicesWearDataLayer(application)
        }
    }
}
