/*
 * Creates the app-wide ConnectionManager in onCreate, and outside code can read it but not
 * reassign it.
 */
package com.jalmerio.app

import android.app.Application

class WifiScannerApp : Application() {
    lateinit var connectionManager: ConnectionManager
        private set

    override fun onCreate() {
        super.onCreate()
        connectionManager = ConnectionManager(this)
    }
}
