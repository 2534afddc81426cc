/*
 * Manages one OkHttp WebSocket to a paired PC. connect() saves the pairing, opens the socket and
 * sends an auth message on open, and the state becomes CONNECTED only after the server replies
 * auth_ok. State, PC name and last error are volatile because socket callback threads write them.
 * Listeners are notified through a main-thread Handler. A per-call connection id drops message,
 * failure and close callbacks from sockets that a later connect() replaced, and sendScan only
 * sends while CONNECTED.
 */
package com.jalmerio.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class ConnectionManager(context: Context) {

    private val prefs = Prefs(context)

    /**
     * A read timeout of zero disables it, so an idle socket waiting for server messages is not
     * dropped.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private var webSocket: WebSocket? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var _state: ConnectionState = ConnectionState.DISCONNECTED
    val state: ConnectionState get() = _state

    @Volatile
    private var _pcName: String = prefs.pcName ?: "PC"
    val pcName: String get() = _pcName

    @Volatile
    var lastError: String? = null
        private set

    /** Counts connect() calls, so callbacks of a socket that a later connect() replaced are ignored. */
    @Volatile
    private var connectionId = 0

    private val listeners = CopyOnWriteArraySet<(ConnectionState, String) -> Unit>()

    fun addListener(listener: (ConnectionState, String) -> Unit) {
        listeners.add(listener)
        // The new listener gets the current values at once on the caller's thread, not through the
        // Handler.
        listener(_state, _pcName)
    }

    fun removeListener(listener: (ConnectionState, String) -> Unit) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        // The values are read when the post runs, not when it is queued, so fast changes can
        // deliver the latest state more than once.
        mainHandler.post {
            listeners.forEach { it(_state, _pcName) }
        }
    }

    private fun setState(newState: ConnectionState, error: String? = null) {
        _state = newState
        // Omitting error clears any earlier message.
        lastError = error
        notifyListeners()
    }

    fun connect(config: PairingConfig? = prefs.getPairingConfig()) {
        // A missing pairing leaves any existing socket untouched.
        if (config == null) {
            setState(ConnectionState.ERROR, "Not paired")
            return
        }
        
        // The previous socket is closed first. Its later callbacks then fail the id check below.
        disconnect()
        prefs.savePairing(config)
        val id = ++connectionId
        setState(ConnectionState.CONNECTING)

        val request = Request.Builder()
            .url(config.toWsUrl())
            .build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val authMsg = JSONObject().apply {
                    put("type", "auth")
                    put("token", config.token)
                    put("device", Build.MODEL)
                }
                webSocket.send(authMsg.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (id != connectionId) return
                try {
                    val json = JSONObject(text)
                    when (json.getString("type")) {
                        "auth_ok" -> {
                            _pcName = json.optString("pc_name", "PC")
                            // The server's name is persisted, so the next instance starts with it
                            // instead of "PC".
                            prefs.pcName = _pcName
                            setState(ConnectionState.CONNECTED)
                        }
                        "error" -> {
                            val msg = json.optString("message", "Unknown error")
                            // ERROR is set before closing, so onClosed keeps ERROR instead of
                            // overwriting it with DISCONNECTED.
                            setState(ConnectionState.ERROR, msg)
                            webSocket.close(1000, msg)
                        }
                        "scan_ack" -> {
                            // ACK - no UI change needed
                        }
                    }
                } catch (e: Exception) {
                    // This catches unparsable JSON or a missing "type". Unknown types fall through
                    // silently.
                    setState(ConnectionState.ERROR, "Invalid server response")
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (id != connectionId) return
                setState(ConnectionState.ERROR, t.message ?: "Connection failed")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (id != connectionId) return
                // An error reported earlier stays visible after the socket closes.
                if (_state != ConnectionState.ERROR) {
                    setState(ConnectionState.DISCONNECTED)
                }
            }
        })
    }

    fun disconnect() {
        webSocket?.close(1000, "User disconnect")
        webSocket = null
        // ERROR is sticky here. Only a later connect() moves past it, via CONNECTING.
        if (_state != ConnectionState.ERROR) {
            setState(ConnectionState.DISCONNECTED)
        }
    }

    fun sendScan(event: ScanEvent): Boolean {
        val ws = webSocket ?: return false
        if (_state != ConnectionState.CONNECTED) return false
        // Returns false with no socket, when not CONNECTED, or when OkHttp refuses to queue the
        // message.
        return ws.send(event.toJson())
    }

    fun isConnected(): Boolean = _state == ConnectionState.CONNECTED
}
