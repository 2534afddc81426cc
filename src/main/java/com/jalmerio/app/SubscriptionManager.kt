/*
 * Refreshes the subscription from the server and caches the result in Prefs. refreshSubscription
 * runs on the IO dispatcher and reads the saved URL and token. It normalizes the URL and saves it
 * back, calls AuthApi.checkSubscription, then maps the outcome to a SubscriptionRefreshResult
 * while updating the cached fields. canUseApp reads only the cached flags, so it shows the outcome
 * of the last refresh.
 */
package com.jalmerio.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscriptionManager(context: Context) {
    private val prefs = Prefs(context)

    fun requiresLogin(): Boolean = !prefs.isLoggedIn()

    suspend fun refreshSubscription(): SubscriptionRefreshResult =
        withContext(Dispatchers.IO) {
            val serverUrl = prefs.serverUrl
            val token = prefs.authToken
            // A missing URL or token returns NeedLogin without any network call.
            if (serverUrl.isNullOrBlank() || token.isNullOrBlank()) {
                return@withContext SubscriptionRefreshResult.NeedLogin
            }
            val normalizedUrl = ServerUrlHelper.normalize(serverUrl)
            // The URL is written back only when normalizing changed it, so later refreshes read
            // the cleaned form.
            if (normalizedUrl != serverUrl) {
                prefs.serverUrl = normalizedUrl
            }
            val result = AuthApi.checkSubscription(normalizedUrl, token)
            if (result.isSuccess) {
                val status = result.getOrThrow()
                prefs.companyName = status.companyName
                prefs.contactName = status.contactName
                prefs.tenantName = status.tenantName
                prefs.subscriptionEnd = status.subscriptionEnd
                prefs.daysRemaining = status.daysRemaining
                prefs.subscriptionSource = status.subscriptionSource
                prefs.subscriptionActive = true
                SubscriptionRefreshResult.Active(status)
            } else {
                when (val err = result.exceptionOrNull()) {
                    is AuthException.Unauthorized -> {
                        // A rejected token clears the stored auth, and the caller is sent back to
                        // login.
                        prefs.clearAuth()
                        SubscriptionRefreshResult.NeedLogin
                    }
                    is AuthException.SubscriptionInactive -> {
                        prefs.subscriptionActive = false
                        prefs.subscriptionEnd = err.subscriptionEnd
                        prefs.daysRemaining = err.daysRemaining
                        // A blank company name in the error keeps the name cached earlier.
                        if (err.companyName.isNotBlank()) {
                            prefs.companyName = err.companyName
                        }
                        SubscriptionRefreshResult.Inactive(err.message ?: "Subscription inactive")
                    }
                    else -> SubscriptionRefreshResult.Error(
                        err?.message ?: "Could not verify subscription",
                    )
                }
            }
        }

    /**
     * A generic Error result leaves subscriptionActive unchanged, so this keeps the value from the
     * last Active or Inactive outcome.
     */
    fun canUseApp(): Boolean {
        return prefs.isLoggedIn() && prefs.subscriptionActive
    }
}
