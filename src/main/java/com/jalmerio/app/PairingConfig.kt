/*
 * Holds one pairing target and turns it into a WebSocket URL or JSON, and back from JSON.
 */
package com.jalmerio.app

import org.json.JSONObject

data class PairingConfig(
    val host: String,
    val port: Int,
    val token: String,
) {
    /**
     * Plain ws without TLS; the token is not part of the URL.
     */
    fun toWsUrl(): String = "ws://$host:$port"

    fun toJson(): String = JSONObject()
        .put("host", host)
        .put("port", port)
        .put("token", token)
        .toString()

    companion object {
        // Malformed JSON or a missing host or token gives null; a missing port becomes 8765.
        fun fromJson(json: String): PairingConfig? = try {
            val o = JSONObject(json.trim())
            PairingConfig(
                host = o.getString("host"),
                port = o.optInt("port", 8765),
                token = o.getString("token"),
            )
        } catch (_: Exception) {
            null
        }
    }
}
