/*
 * Reachability values; ConnectivityMonitor emits only ONLINE or OFFLINE.
 */
package com.lorrovo.frontend.core.network

enum class ConnectivityState { ONLINE, OFFLINE, UNKNOWN }
