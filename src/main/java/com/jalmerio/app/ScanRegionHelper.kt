package com.jalmerio.app

import android.graphics.RectF
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.barcode.common.Barcode
import kotlin.math.hypot
import kotlin.math.max

object ScanRegionHelper {

    /**
     * Maps each barcode's box from the upright image (rotation applied) to [previewView] as
     * FILL_CENTER shows it, and returns the barcode whose centre lies inside [scanRegion], nearest
     * to the region's centre; null when none does.
     */
    fun pickBestInRegion(
        barcodes: List<Barcode>,
        imageProxy: ImageProxy,
        previewView: PreviewView,
        scanRegion: RectF
    ): Barcode? {
        val rotated = imageProxy.imageInfo.rotationDegrees % 180 != 0
        val imageW = (if (rotated) imageProxy.height else imageProxy.width).toFloat()
        val imageH = (if (rotated) imageProxy.width else imageProxy.height).toFloat()
        if (imageW <= 0f || imageH <= 0f) return null
        val viewW = previewView.width.toFloat()
        val viewH = previewView.height.toFloat()
        val scale = max(viewW / imageW, viewH / imageH)
        val dx = (viewW - imageW * scale) / 2f
        val dy = (viewH - imageH * scale) / 2f

        return barcodes
            .mapNotNull { barcode ->
                val box = barcode.boundingBox ?: return@mapNotNull null
                val x = box.exactCenterX() * scale + dx
                val y = box.exactCenterY() * scale + dy
                if (!scanRegion.contains(x, y)) return@mapNotNull null
                barcode to hypot(x - scanRegion.centerX(), y - scanRegion.centerY())
            }
            .minByOrNull { it.second }
            ?.first
    }
}
