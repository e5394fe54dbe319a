package com.tellarex.app.platform.account

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.tellarex.core.backend.ConnectivityProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [ConnectivityProvider] from the system's default network: connected while it has a network
 * with internet capability.
 */
class NetworkConnectivity(context: Context) : ConnectivityProvider {
    private val manager = context.getSystemService(ConnectivityManager::class.java)

    private val connected = MutableStateFlow(
        manager?.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
    )

    init {
        // Registered for the process's life; the flow follows every change of default network.
        manager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                connected.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }

            override fun onLost(network: Network) {
                connected.value = false
            }
        })
    }

    override val isConnected: StateFlow<Boolean> = connected.asStateFlow()
}
