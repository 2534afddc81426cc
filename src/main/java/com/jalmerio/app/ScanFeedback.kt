/*
 * Gives one beep followed by an 80 ms vibration at the device's default strength on each call.
 * Beep errors are swallowed. The vibration is skipped when the VIBRATE permission is not granted
 * or no vibrator service is returned.
 */
package com.jalmerio.app

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat

object ScanFeedback {
    fun play(context: Context) {
        try {
            // Volume is 80 on ToneGenerator's 0–100 scale, and the beep lasts 120 ms; the generator is
            // released once the beep has played. Failures are swallowed so vibration still runs.
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            // The 200 ms delay leaves 80 ms beyond the 120 ms tone. Posting to the main looper
            // means this works when `play` is called from a thread without its own looper.
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 200)
        } catch (_: Exception) {
        }

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.VIBRATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // On Android 12 (S) and later the vibrator comes from VibratorManager; earlier versions
        // ask for Vibrator directly. A null from either path ends the call silently.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        } ?: return

        @Suppress("DEPRECATION")
        vibrator.vibrate(VibrationEffect.createOneShot(80L, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
