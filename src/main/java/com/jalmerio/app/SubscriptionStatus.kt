/*
 * Server-reported subscription details, cached into preferences after a successful refresh.
 */
package com.jalmerio.app

data class SubscriptionStatus(
    val companyName: String,
    val contactName: String,
    val tenantName: String,
    val subscriptionEnd: String,
    val daysRemaining: Int,
    val subscriptionSource: String,
)
