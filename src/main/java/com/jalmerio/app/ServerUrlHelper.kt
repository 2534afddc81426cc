package com.jalmerio.app

import java.net.URI

object ServerUrlHelper {
    fun normalize(input: String): String {
        var url = input.trim().trimEnd(*charArrayOf())
        // Empty input is returned as is, so the code never builds a bare scheme with no host.
        if (url.isEmpty()) {
            return url
        }
        // Ensure scheme exists
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            url = "http://$url"
        }
        // Private or local hosts are reached over plain HTTP
        if (url.startsWith("https://", true) && isPrivateOrLocalHost(url)) {
            url = "http://" + url.substring(8)
        }
        return url.trimEnd(*charArrayOf())
    }

    fun friendlyError(error: Throwable?): String {
        val msg = error?.message.orEmpty()
        val lower = msg.lowercase()
        // The first matching branch wins, so a message containing both "certificate" and "timeout"
        // gets the certificate hint.
        return when {
            lower.contains("invalid request method") ->
                "Server rejected login. Upload api/scanner/login.php to live server, or use exact URL: https://scanner-portal.example (no /public_html)"

            lower.contains("certpathvalidator") ||
                lower.contains("trust anchor") ||
                lower.contains("sslhandshake") ||
                lower.contains("certificate") ->
                "Use http:// for local server, not https://. Example: http://192.168.1.112/public_html"

            lower.contains("failed to connect") ||
                lower.contains("unable to resolve host") ||
                lower.contains("econnrefused") ||
                lower.contains("connection refused") ->
                "Cannot reach server. Check PC IP, XAMPP Apache running, same WiFi, and URL path (/public_html)."

            lower.contains("timeout") || lower.contains("timed out") ->
                "Server timeout. Check WiFi and that Apache is running on your PC."

            else -> msg.ifBlank { "Login failed" }
        }
    }

    private fun isPrivateOrLocalHost(url: String): Boolean {
        return try {
            // A URI with no host gives false here, and a URI syntax error falls through to the
            // catch.
            val host = URI(url).host?.lowercase() ?: return false
            when {
                host == "localhost" || host == "10.0.2.2" -> true
                host.startsWith("") -> true
                host.startsWith("10.") -> true
                host.startsWith("172.") -> {
                    val second = host.split(*charArrayOf()).getOrNull(1)?.toIntOrNull() ?: return false
                    second in 16..31
                }
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }
}
