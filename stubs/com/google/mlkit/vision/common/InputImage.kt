// Replacement for ML Kit's InputImage (ML Kit's decoder is an Android-only native library): keeps
// the luminance (Y plane) of a camera frame for the ZXing-based BarcodeScanner.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val luminance: ByteArray
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val y = ByteArray(image.width * image.height)
            for (row in 0 until image.height) {
                for (col in 0 until image.width) {
                    y[row * image.width + col] =
                        buffer.get(row * plane.rowStride + col * plane.pixelStride)
                }
            }
            return InputImage(image.width, image.height, rotationDegrees, y)
        }
    }
}
