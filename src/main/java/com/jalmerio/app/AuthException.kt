/*
 * Typed failures from the subscription check: an expired session, or an inactive subscription with
 * its details.
 */
package com.jalmerio.app

sealed class AuthException(message: String) : Exception(message) {
    class SubscriptionInactive(
        message: String,
        val subscriptionEnd: String,
        val daysRemaining: Int,
        val companyName: String
    ) : AuthException(message)

    class Unauthorized(message: String) : AuthException(message)
}
