/*
 * Outcome of a subscription refresh: active with status, inactive or failed with a message, or
 * login needed.
 */
package com.jalmerio.app

sealed class SubscriptionRefreshResult {
    data class Active(val status: SubscriptionStatus) : SubscriptionRefreshResult()
    data class Inactive(val message: String) : SubscriptionRefreshResult()
    data object NeedLogin : SubscriptionRefreshResult()
    data class Error(val message: String) : SubscriptionRefreshResult()
}
