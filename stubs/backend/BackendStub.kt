// Stand-in for the scanner web backend (a sign-in and subscription service, not rebuilt here).
// Usage: BackendStubKt <port> <email> <password>; listens on 127.0.0.1.
// login.php signs in the one account given; subscription.php always answers that the subscription
// has expired: this stand-in never reports a paid subscription.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Routes every request through one handler that matches the path's ending: a POST to login.php
 * with the given e-mail and password gets a random 32-hex-character token kept in an in-memory
 * set, and subscription.php checks its "Bearer " Authorization header against that set. Each
 * answer is a JSON body with its exact byte length sent ahead.
 */
private const val COMPANY = "Stand-in Company"

fun main(args: Array<String>) {
    require(args.size == 3) { "usage: BackendStubKt <port> <email> <password>" }
    val (port, email, password) = args
    val tokens = ConcurrentHashMap.newKeySet<String>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port.toInt()), 0)
    server.createContext("/") { exchange ->
        // The path as sent: for "//api/...", URI.path would take "api" for a host.
        val path = exchange.requestURI.rawSchemeSpecificPart.substringBefore('?')
        when {
            path.endsWith("/api/scanner/login.php") -> {
                val form = exchange.requestBody.readBytes().decodeToString().split('&')
                    .filter { '=' in it }
                    .associate { pair ->
                        val (k, v) = pair.split('=', limit = 2)
                        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
                    }
                if (exchange.requestMethod == "POST" && form["email"] == email && form["password"] == password) {
                    val token = UUID.randomUUID().toString().replace("-", "")
                    tokens += token
                    val expires = LocalDateTime.now().plusHours(12)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    exchange.reply(200, JSONObject()
                        .put("status", true)
                        .put("auth_token", token)
                        .put("expires_at", expires)
                        .put("company_name", COMPANY)
                        .put("contact_name", "Stand-in Contact")
                        .put("user_email", email)
                        .put("tenant_id", 1)
                        .put("tenant_name", COMPANY)
                        .put("subscription_end", LocalDate.now().minusDays(1).toString())
                        .put("days_remaining", 0)
                        .put("subscription_source", "scanner"))
                } else {
                    exchange.reply(401, JSONObject().put("status", false).put("message", "Invalid e-mail or password"))
                }
            }
            path.endsWith("/api/scanner/subscription.php") -> {
                val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                if (token in tokens) {
                    exchange.reply(403, JSONObject()
                        .put("status", false)
                        .put("message", "Subscription expired. Contact support.")
                        .put("subscription_end", LocalDate.now().minusDays(1).toString())
                        .put("days_remaining", 0)
                        .put("company_name", COMPANY))
                } else {
                    exchange.reply(401, JSONObject().put("status", false).put("message", "Session expired. Please sign in again."))
                }
            }
            else -> exchange.reply(404, JSONObject().put("status", false).put("message", "Not found"))
        }
    }
    server.start()
    println("Backend stand-in on http://127.0.0.1:$port (account $email)")
}

private fun HttpExchange.reply(code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
