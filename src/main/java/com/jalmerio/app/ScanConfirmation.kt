/*
 * Confirms a read only when the same string arrives `requiredHits` times in a row, with every hit
 * within `windowMs` of the first. Its state is one candidate and a counter, without
 * synchronization.
 */
package com.jalmerio.app

/**
 * N kez üst üste aynı değer ([windowMs] içinde) gelirse okuma onaylanmış sayılır.
 */
class ScanConfirmation(
    private val requiredHits: Int = 3,
    private val windowMs: Long = 1200L
) {
    private var candidate: String? = null
    private var firstHitAt = 0L
    private var hits = 0

    fun onRead(data: String): Boolean {
        val now = System.currentTimeMillis()
        // A different value or an expired window restarts the count at 1. With the defaults, reads
        // at 0, 500 and 1000 ms confirm on the third, but a third read at 1300 ms starts over.
        if (candidate != data || now - firstHitAt > windowMs) {
            candidate = data
            firstHitAt = now
            hits = 1
            return false
        }
        hits++
        if (hits >= requiredHits) {
            // Clearing here makes the next identical read begin a fresh count instead of
            // confirming again at once.
            reset()
            return true
        }
        return false
    }

    fun reset() {
        candidate = null
        hits = 0
        firstHitAt = 0L
    }
}
