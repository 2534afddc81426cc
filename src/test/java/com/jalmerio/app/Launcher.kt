/*
 * Starts from the launch intent that the package manager reports, builds that activity and idles
 * the main looper so its start-up work runs. It repeats with whatever activity was started until
 * one starts nothing. The last screen is then walked from the decor view for visible texts and
 * drawn into an ARGB bitmap; the native graphics mode set on the class lets the draw call render
 * into it.
 */
package com.jalmerio.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under its host: launches the manifest's MAIN/LAUNCHER activity in a fresh app
 * state, follows the activity it hands on to, prints that screen's visible texts and writes a
 * screenshot to target/screenshots/start.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity returns null once nothing more was started, which ends the loop.
            intent = shadowOf(activity).nextStartedActivity ?: break
        }
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        // The quality of 100 has no effect for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // A hidden view and its whole subtree are skipped.
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty()
            when {
                text.isNotEmpty() -> println("  $text")
                // An empty EditText prints its hint in brackets, so input fields still show up in
                // the listing.
                view is EditText && !view.hint.isNullOrEmpty() -> println("  [${view.hint}]")
            }
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
