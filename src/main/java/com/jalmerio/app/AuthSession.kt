/*
 * Immutable holder for one signed-in session's server, auth token, account, tenant and
 * subscription details.
 */
package com.jalmerio.app

data class AuthSession(
    val serverUrl: String,
    val authToken: String,
    val expiresAt: String,
    val companyName: String,
    val contactName: String,
    val userEmail: String,
    val tenantId: Int,
    val tenantName: String,
    val subscriptionEnd: String,
    val daysRemaining: Int,
    val subscriptionSource: String
)
