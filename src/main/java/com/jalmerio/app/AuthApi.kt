/*
 * Performs scanner login and subscription checks against a server, running blocking OkHttp calls
 * on the IO dispatcher. Each call normalizes the server URL, sends either a form POST or a
 * bearer-token GET, and reads the body once. The body is parsed leniently, so an empty or
 * malformed body becomes an empty JSONObject. Login yields an AuthSession that carries the
 * normalized base URL, while the subscription check yields a SubscriptionStatus or a typed
 * AuthException. Any thrown exception becomes a failure whose message comes from
 * ServerUrlHelper.friendlyError, with the original exception kept as its cause.
 */
package com.jalmerio.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

object AuthApi {

    /**
     * One client is shared by both calls, with 20-second connect, read and write timeouts. A slow
     * server therefore surfaces as an exception, which each call's catch block turns into a
     * failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun login(
        serverUrl: String,
        email: String,
        password: String
    ): Result<AuthSession> = withContext(Dispatchers.IO) {
        try {
            // The normalized base serves as the request prefix and is also stored as the session's
            // serverUrl, so later calls reuse the same form.
            val base = ServerUrlHelper.normalize(serverUrl)
            val body = FormBody.Builder()
                .add("email", email.trim())
                .add("password", password)
                .add("device_info", "wifi-scanner-android")
                .build()

            val request = Request.Builder()
                .url("$base/api/scanner/login.php")
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val json = parseJson(raw)
                // Success needs both an HTTP 2xx code and a true "status" field. For example, a
                // 200 with {"status":false,"message":"Bad password"} fails with "Bad password",
                // and a 500 with no body fails with "Login failed (500)".
                if (!response.isSuccessful || !json.optBoolean("status")) {
                    return@withContext Result.failure(
                        Exception(json.optString("message", "Login failed (${response.code})"))
                    )
                }

                // parseSession throws JSONException when auth_token or expires_at is missing, and
                // the catch below turns that into a failure.
                Result.success(parseSession(json, base))
            }
        } catch (e: Exception) {
            Result.failure(Exception(ServerUrlHelper.friendlyError(e), e))
        }
    }

    suspend fun checkSubscription(
        serverUrl: String,
        authToken: String
    ): Result<SubscriptionStatus> = withContext(Dispatchers.IO) {
        try {
            val base = ServerUrlHelper.normalize(serverUrl)
            val request = Request.Builder()
                .url("$base/api/scanner/subscription.php")
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val json = parseJson(raw)
                // Branch order matters here. A 401 is checked first, whatever the body says. A 403
                // counts as an inactive subscription only when the body explicitly carries status
                // false; any other 403 falls through to the generic branch.
                when {
                    response.code == 401 -> {
                        Result.failure(
                            AuthException.Unauthorized(
                                json.optString("message", "Session expired. Please sign in again.")
                            )
                        )
                    }
                    response.code == 403 && json.has("status") && !json.optBoolean("status", true) -> {
                        Result.failure(
                            AuthException.SubscriptionInactive(
                                message = json.optString(
                                    "message",
                                    "Subscription expired. Contact support."
                                ),
                                subscriptionEnd = json.optString("subscription_end", ""),
                                daysRemaining = json.optInt("days_remaining", 0),
                                companyName = json.optString("company_name", "")
                            )
                        )
                    }
                    response.isSuccessful && json.optBoolean("status") -> {
                        // A 2xx response with status true but "active" missing or false is also
                        // reported as SubscriptionInactive, because optBoolean defaults to false.
                        if (!json.optBoolean("active")) {
                            return@withContext Result.failure(
                                AuthException.SubscriptionInactive(
                                    message = json.optString(
                                        "message",
                                        "Subscription expired. Contact support."
                                    ),
                                    subscriptionEnd = json.optString("subscription_end", ""),
                                    daysRemaining = json.optInt("days_remaining", 0),
                                    companyName = json.optString("company_name", "")
                                )
                            )
                        }
                        Result.success(parseSubscriptionStatus(json))
                    }
                    else -> {
                        // This fallback also catches 2xx responses whose status is false or
                        // absent.
                        val msg = json.optString(
                            "message",
                            "Subscription check failed (${response.code}). Check server URL uses http:// and /public_html."
                        )
                        Result.failure(Exception(msg))
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception(ServerUrlHelper.friendlyError(e), e))
        }
    }

    @Throws(JSONException::class)
    private fun parseSession(json: JSONObject, base: String): AuthSession {
        return AuthSession(
            serverUrl = base,
            authToken = json.getString("auth_token"),
            expiresAt = json.getString("expires_at"),
            companyName = json.optString("company_name", ""),
            contactName = json.optString("contact_name", ""),
            userEmail = json.optString("user_email", ""),
            tenantId = json.optInt("tenant_id", 0),
            tenantName = json.optString("tenant_name", ""),
            subscriptionEnd = json.optString("subscription_end", ""),
            daysRemaining = json.optInt("days_remaining", 0),
            subscriptionSource = json.optString("subscription_source", "scanner")
        )
    }

    private fun parseSubscriptionStatus(json: JSONObject): SubscriptionStatus {
        return SubscriptionStatus(
            companyName = json.optString("company_name", ""),
            contactName = json.optString("contact_name", ""),
            tenantName = json.optString("tenant_name", ""),
            subscriptionEnd = json.optString("subscription_end", ""),
            daysRemaining = json.optInt("days_remaining", 0),
            subscriptionSource = json.optString("subscription_source", "scanner")
        )
    }

    /**
     * This never throws. Blank text, unparseable text and JSON that is not an object all yield an
     * empty JSONObject, so every opt* lookup returns its default.
     */
    private fun parseJson(raw: String): JSONObject {
        return try {
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }
}
