/*
 * Runs as a foreground service whose notification mirrors the connection manager held by the
 * application object. onCreate creates the channel, goes foreground with the manager's current
 * state and then subscribes a listener that reposts the notification under the same id on every
 * state change. onStartCommand starts a connection when a pairing is saved and none is up or under
 * way, and onDestroy unsubscribes the listener.
 */
package com.jalmerio.app

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Foreground service that keeps the app's PC connection up while scanning; its notification
 * shows the connection state.
 */
class ScannerConnectionService : Service() {

    private val connectionManager get() = (application as WifiScannerApp).connectionManager

    private val listener: (ConnectionState, String) -> Unit = { state, pcName ->
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification(state, pcName))
    }

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notification_channel))
                .build()
        )
        // The channel has to exist before this notification is posted, hence the order. The
        // listener is added only afterwards, so its first repost replaces this notification.
        startForeground(
            NOTIFICATION_ID,
            buildNotification(connectionManager.state, connectionManager.pcName)
        )
        connectionManager.addListener(listener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = connectionManager
        // Guarding on CONNECTING keeps a repeated start command from opening a second connection
        // while one is still being set up.
        if (Prefs(this).getPairingConfig() != null &&
            !manager.isConnected() && manager.state != ConnectionState.CONNECTING
        ) {
            manager.connect()
        }
        // START_STICKY lets the system recreate the service after it is killed, which is also why
        // the intent may be null.
        return START_STICKY
    }

    override fun onDestroy() {
        connectionManager.removeListener(listener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(state: ConnectionState, pcName: String) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_scanner)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(
                when (state) {
                    ConnectionState.CONNECTED -> getString(R.string.connected_to, pcName)
                    ConnectionState.CONNECTING -> getString(R.string.connecting)
                    ConnectionState.DISCONNECTED -> getString(R.string.disconnected)
                    ConnectionState.ERROR ->
                        getString(R.string.connection_error, connectionManager.lastError ?: "?")
                }
            )
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL_ID = "scanner_connection"
        private const val NOTIFICATION_ID = 1
    }
}
