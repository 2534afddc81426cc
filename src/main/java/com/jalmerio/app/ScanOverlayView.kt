/*
 * Works out the clear scan window from the view's current size and qrMode, then paints a
 * translucent black band around it and a white outline on its edge. getScanRegion is public, so
 * callers can test positions against the same rectangle the user sees.
 */
package com.jalmerio.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Dims the camera preview except for the scan window: a square in QR mode, a wide, low strip for
 * barcodes.
 */
class ScanOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var qrMode = false
        set(value) {
            field = value
            // Invalidating forces onDraw, so the window changes shape as soon as the mode flips.
            invalidate()
        }

    private val dimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }

    /** The clear window, in this view's coordinates. */
    fun getScanRegion(): RectF {
        val w = width.toFloat()
        val h = height.toFloat()
        val (regionW, regionH) = if (qrMode) {
            val side = minOf(w, h) * 0.7f
            side to side
        } else {
            // For a 1080×1920 view the strip is 918 wide and min(576, 378) = 378 high; in QR mode
            // the square's side is 0.7 × 1080 = 756.
            w * 0.85f to minOf(h * 0.3f, w * 0.35f)
        }
        val left = (w - regionW) / 2f
        val top = (h - regionH) / 2f
        return RectF(left, top, left + regionW, top + regionH)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = getScanRegion()
        val w = width.toFloat()
        val h = height.toFloat()
        // Four non-overlapping bands cover everything outside the window, so no area is dimmed
        // twice.
        canvas.drawRect(0f, 0f, w, r.top, dimPaint)
        canvas.drawRect(0f, r.bottom, w, h, dimPaint)
        canvas.drawRect(0f, r.top, r.left, r.bottom, dimPaint)
        canvas.drawRect(r.right, r.top, w, r.bottom, dimPaint)
        canvas.drawRect(r, framePaint)
    }
}
