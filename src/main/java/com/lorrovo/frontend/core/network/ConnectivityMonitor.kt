/*
 * Reports whether the active network offers internet, either as a one-off check or as a flow. The
 * flow emits the current state at once, then re-reads current() on each default-network callback
 * and drops consecutive duplicates.
 */
package com.lorrovo.frontend.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class ConnectivityMonitor(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!

    fun current(): ConnectivityState {
        // A missing active network and missing capabilities both count as OFFLINE, so current()
        // never returns UNKNOWN.
        val network = manager.activeNetwork ?: return ConnectivityState.OFFLINE
        val capabilities = manager.getNetworkCapabilities(network) ?: return ConnectivityState.OFFLINE
        return if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            ConnectivityState.ONLINE
        } else {
            ConnectivityState.OFFLINE
        }
    }

    fun observe(): Flow<ConnectivityState> = callbackFlow {
        trySend(current())
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Each callback ignores its arguments and re-queries current(); let {} turns the send
            // result into Unit.
            override fun onAvailable(network: Network) = trySend(current()).let { }
            override fun onLost(network: Network) = trySend(current()).let { }
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) = trySend(current()).let { }
        }
        manager.registerDefaultNetworkCallback(callback)
        // Unregistering when the collector cancels stops the callback from outliving the flow.
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
