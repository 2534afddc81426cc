/*
 * Holds one decoded scan, timestamped in epoch milliseconds when constructed, and serializes it to
 * JSON text with a fixed "type" of "scan" plus data, symbology and "ts".
 */
package com.jalmerio.app

import org.json.JSONObject

data class ScanEvent(
    val data: String,
    val symbology: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun toJson(): String = JSONObject()
        .put("type", "scan")
        .put("data", data)
        .put("symbology", symbology)
        .put("ts", timestamp)
        .toString()
}
