/*
 * Lifecycle of the PC link, as reported by ConnectionManager to its listeners.
 */
package com.jalmerio.app

enum class ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, ERROR
}
