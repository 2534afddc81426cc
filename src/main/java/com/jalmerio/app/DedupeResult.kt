package com.jalmerio.app

/**
 * Outcome of a dedupe check: accepted, or rejected with a DedupeReason.
 */
sealed class DedupeResult {
    data object Accepted : DedupeResult()
    data class Rejected(val reason: DedupeReason) : DedupeResult()
}
