package com.jalmerio.app

/**
 * Reasons a scan can be rejected as empty, too fast or repeated.
 */
enum class DedupeReason {
    EMPTY,
    BURST,
    DUPLICATE
}
