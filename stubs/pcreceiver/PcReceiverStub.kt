// Stand-in for the PC receiver program that the app pairs with (it cannot be had here).
// Usage: PcReceiverStubKt <port> <token> <pc name>. A WebSocket server on all addresses of this
// machine: "auth" with the right token is answered with auth_ok and the PC name, a wrong one with an
// error, which the app answers by closing; each "scan" is printed as one line and answered with
// scan_ack. At start it prints its pairing as the JSON that the app's pairing QR holds.
package pcreceiver

import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

fun main(args: Array<String>) {
    require(args.size == 3) { "usage: PcReceiverStubKt <port> <token> <pc name>" }
    val (port, token, pcName) = args
    val server = object : WebSocketServer(InetSocketAddress(port.toInt())) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

        override fun onMessage(conn: WebSocket, message: String) {
            val json = try {
                JSONObject(message)
            } catch (_: Exception) {
                return conn.send(JSONObject().put("type", "error").put("message", "Invalid message").toString())
            }
            when (json.optString("type")) {
                "auth" -> if (json.optString("token") == token) {
                    conn.setAttachment(true)
                    conn.send(JSONObject().put("type", "auth_ok").put("pc_name", pcName).toString())
                } else {
                    // The app closes the socket on an error answer.
                    conn.send(JSONObject().put("type", "error").put("message", "Invalid token").toString())
                }
                "scan" -> if (conn.getAttachment<Boolean>() == true) {
                    println("${json.optString("data")}\t${json.optString("symbology")}")
                    conn.send(JSONObject().put("type", "scan_ack").toString())
                }
            }
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            System.err.println("error: ${ex.message}")
        }

        override fun onStart() {
            println(JSONObject().put("host", "127.0.0.1").put("port", port.toInt()).put("token", token))
        }
    }
    server.run()
}
