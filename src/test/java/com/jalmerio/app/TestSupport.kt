/*
 * Helpers shared by the Robolectric tests: a polling wait that keeps the main looper running, a
 * sign-in that seeds stored preferences, and a check on the next activity started.
 */
package com.jalmerio.app

import android.app.Activity
import android.os.Looper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, while background work (network, camera) goes on. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Robolectric's main looper runs posted work only when idled, so each pass delivers what
        // background threads have posted.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("condition not met within $timeoutMs ms")
}

/**
 * Local time, in the same pattern the backend stub sends for expires_at.
 */
fun expiry(hoursFromNow: Long): String =
    LocalDateTime.now().plusHours(hoursFromNow).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** A signed-in user against [serverUrl]; [active] is the stored subscription state. */
fun signIn(serverUrl: String = "http://127.0.0.1:1", active: Boolean = true): Prefs =
    Prefs(RuntimeEnvironment.getApplication()).apply {
        this.serverUrl = serverUrl
        authToken = "token-1"
        tokenExpiresAt = expiry(12)
        subscriptionActive = active
    }

fun assertStarted(type: Class<out Activity>, from: Activity) =
    assertEquals(type.name, shadowOf(from).nextStartedActivity.component!!.className)
