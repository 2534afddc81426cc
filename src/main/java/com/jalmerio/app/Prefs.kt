/*
 * Stores two independent groups of settings in a private SharedPreferences file: a pairing (host,
 * port, token, PC name) and a logged-in server session (URL, auth token, expiry, tenant and
 * subscription details). Each property setter commits its own edit through the androidx `edit {}`
 * helper. So `savePairing` and `saveAuth` make one write per field, while `clearPairing` and
 * `clearAuth` remove their keys in a single batch. `isLoggedIn` derives login state only from the
 * stored auth token and its expiry text.
 */
package com.jalmerio.app

import android.content.Context
import androidx.core.content.edit
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("wifi_scanner", Context.MODE_PRIVATE)

    var host: String?
        get() = prefs.getString(KEY_HOST, null)
        set(value) = prefs.edit { putString(KEY_HOST, value) }

    /**
     * Reads 8765 when the key is absent, including right after `clearPairing` removes it.
     */
    var port: Int
        get() = prefs.getInt(KEY_PORT, 8765)
        set(value) = prefs.edit { putInt(KEY_PORT, value) }

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_TOKEN, value) }

    var pcName: String?
        get() = prefs.getString(KEY_PC_NAME, null)
        set(value) = prefs.edit { putString(KEY_PC_NAME, value) }

    /**
     * Trailing slashes are stripped before storing, so "host/api//" is saved as "host/api" and
     * callers can append paths that start with "/".
     */
    var serverUrl: String?
        get() = prefs.getString(KEY_SERVER_URL, null)
        set(value) = prefs.edit { putString(KEY_SERVER_URL, value?.trimEnd('/')) }

    var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_AUTH_TOKEN, value) }

    var tokenExpiresAt: String?
        get() = prefs.getString(KEY_TOKEN_EXPIRES, null)
        set(value) = prefs.edit { putString(KEY_TOKEN_EXPIRES, value) }

    var companyName: String?
        get() = prefs.getString(KEY_COMPANY_NAME, null)
        set(value) = prefs.edit { putString(KEY_COMPANY_NAME, value) }

    var contactName: String?
        get() = prefs.getString(KEY_CONTACT_NAME, null)
        set(value) = prefs.edit { putString(KEY_CONTACT_NAME, value) }

    var subscriptionSource: String?
        get() = prefs.getString(KEY_SUBSCRIPTION_SOURCE, null)
        set(value) = prefs.edit { putString(KEY_SUBSCRIPTION_SOURCE, value) }

    /**
     * Reads 0 when no tenant has been saved or after `clearAuth`.
     */
    var tenantId: Int
        get() = prefs.getInt(KEY_TENANT_ID, 0)
        set(value) = prefs.edit { putInt(KEY_TENANT_ID, value) }

    var tenantName: String?
        get() = prefs.getString(KEY_TENANT_NAME, null)
        set(value) = prefs.edit { putString(KEY_TENANT_NAME, value) }

    var userEmail: String?
        get() = prefs.getString(KEY_USER_EMAIL, null)
        set(value) = prefs.edit { putString(KEY_USER_EMAIL, value) }

    var subscriptionEnd: String?
        get() = prefs.getString(KEY_SUBSCRIPTION_END, null)
        set(value) = prefs.edit { putString(KEY_SUBSCRIPTION_END, value) }

    var daysRemaining: Int
        get() = prefs.getInt(KEY_DAYS_REMAINING, 0)
        set(value) = prefs.edit { putInt(KEY_DAYS_REMAINING, value) }

    /**
     * Defaults to false; only `saveAuth` sets it, and it sets it to true whatever the session
     * holds.
     */
    var subscriptionActive: Boolean
        get() = prefs.getBoolean(KEY_SUBSCRIPTION_ACTIVE, false)
        set(value) = prefs.edit { putBoolean(KEY_SUBSCRIPTION_ACTIVE, value) }

    /**
     * Returns null unless both host and token are stored; port never blocks the result because it
     * falls back to its default.
     */
    fun getPairingConfig(): PairingConfig? {
        val h = host ?: return null
        val t = token ?: return null
        return PairingConfig(host = h, port = port, token = t)
    }

    fun savePairing(config: PairingConfig) {
        host = config.host
        port = config.port
        token = config.token
    }

    /**
     * Also removes the PC name, although `savePairing` never writes it.
     */
    fun clearPairing() {
        prefs.edit {
            remove(KEY_HOST)
            remove(KEY_PORT)
            remove(KEY_TOKEN)
            remove(KEY_PC_NAME)
        }
    }

    /**
     * Every assignment below is a separate preference edit, so a reader between them can see a
     * partly updated session.
     */
    fun saveAuth(session: AuthSession) {
        serverUrl = session.serverUrl
        authToken = session.authToken
        tokenExpiresAt = session.expiresAt
        companyName = session.companyName
        contactName = session.contactName
        tenantId = session.tenantId
        tenantName = session.tenantName
        userEmail = session.userEmail
        subscriptionEnd = session.subscriptionEnd
        daysRemaining = session.daysRemaining
        subscriptionSource = session.subscriptionSource
        subscriptionActive = true
    }

    /**
     * A null, empty or whitespace-only token or expiry means logged out; otherwise the answer
     * depends only on whether the expiry has passed.
     */
    fun isLoggedIn(): Boolean {
        val token = authToken.orEmpty().trim()
        val expires = tokenExpiresAt.orEmpty().trim()
        if (token.isEmpty() || expires.isEmpty()) return false
        return !isTokenExpired(expires)
    }

    /**
     * The server URL is not among the removed keys, so it stays stored after logout.
     */
    fun clearAuth() {
        prefs.edit {
            remove(KEY_AUTH_TOKEN)
            remove(KEY_TOKEN_EXPIRES)
            remove(KEY_COMPANY_NAME)
            remove(KEY_CONTACT_NAME)
            remove(KEY_TENANT_ID)
            remove(KEY_TENANT_NAME)
            remove(KEY_USER_EMAIL)
            remove(KEY_SUBSCRIPTION_END)
            remove(KEY_DAYS_REMAINING)
            remove(KEY_SUBSCRIPTION_SOURCE)
            remove(KEY_SUBSCRIPTION_ACTIVE)
        }
    }

    // An unparseable expiry counts as expired.
    private fun isTokenExpired(expiresAt: String): Boolean {
        return try {
            // The text must match "yyyy-MM-dd HH:mm:ss" exactly; an ISO form with a "T" separator
            // fails to parse and so counts as expired. The parsed time carries no zone and is
            // compared with the device's local clock.
            val dt = LocalDateTime.parse(expiresAt, TOKEN_FORMAT)
            LocalDateTime.now().isAfter(dt)
        } catch (_: DateTimeParseException) {
            true
        }
    }

    companion object {
        private val TOKEN_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private const val KEY_HOST = "host"
        private const val KEY_PORT = "port"
        private const val KEY_TOKEN = "token"
        private const val KEY_PC_NAME = "pc_name"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_TOKEN_EXPIRES = "token_expires"
        private const val KEY_COMPANY_NAME = "company_name"
        private const val KEY_CONTACT_NAME = "contact_name"
        private const val KEY_TENANT_ID = "tenant_id"
        private const val KEY_TENANT_NAME = "tenant_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_SUBSCRIPTION_END = "subscription_end"
        private const val KEY_DAYS_REMAINING = "days_remaining"
        private const val KEY_SUBSCRIPTION_SOURCE = "subscription_source"
        private const val KEY_SUBSCRIPTION_ACTIVE = "subscription_active"
    }
}
