/*
 * Filters raw scans before they are used. It rejects text that is empty after trimming, a repeat
 * of the last accepted code within `burstIntervalMs`, and any code accepted within
 * `sameCodeCooldownMs`. Only accepted scans update `lastData`, `lastAnyTime` and the `recentCodes`
 * timestamps, and `trimOldEntries` bounds that map after each acceptance.
 */
package com.jalmerio.app

class ScanDeduper(
    private val burstIntervalMs: Long = 800L,
    private val sameCodeCooldownMs: Long = 4000L
) {
    private var lastData: String? = null
    private var lastAnyTime = 0L
    private val recentCodes = LinkedHashMap<String, Long>()

    fun tryAccept(data: String): DedupeResult {
        val now = System.currentTimeMillis()
        val normalized = data.trim()
        if (normalized.isEmpty()) return DedupeResult.Rejected(DedupeReason.EMPTY)

        // With the defaults, a repeat of the last accepted code within 800 ms is reported as
        // BURST. A repeat between 800 ms and 4 s, or of an older code within 4 s, is reported as
        // DUPLICATE.
        if (normalized == lastData && now - lastAnyTime < burstIntervalMs) {
            return DedupeResult.Rejected(DedupeReason.BURST)
        }

        val lastSeen = recentCodes[normalized]
        if (lastSeen != null && now - lastSeen < sameCodeCooldownMs) {
            return DedupeResult.Rejected(DedupeReason.DUPLICATE)
        }

        lastData = normalized
        lastAnyTime = now
        recentCodes[normalized] = now
        trimOldEntries(now)
        return DedupeResult.Accepted
    }

    fun clear() {
        lastData = null
        lastAnyTime = 0L
        recentCodes.clear()
    }

    /**
     * Drops entries older than three cooldowns (12 s with defaults), then caps the map at 200 by
     * removing the first entries. LinkedHashMap keeps first-insertion order, and re-putting an
     * existing key does not move it.
     */
    private fun trimOldEntries(now: Long) {
        val iterator = recentCodes.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (now - entry.value > sameCodeCooldownMs * 3) {
                iterator.remove()
            }
        }
        while (recentCodes.size > 200) {
            val oldest = recentCodes.entries.firstOrNull() ?: break
            recentCodes.remove(oldest.key)
        }
    }
}
