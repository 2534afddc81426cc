// Replacement for ML Kit's barcode scanning client (ML Kit's decoder is an Android-only native
// library a desktop JVM cannot load): decodes the frame's luminance with ZXing, finding every code
// of the formats the options name.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private var formats = emptySet<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            formats = setOf(format) + moreFormats.toSet()
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {

    private val toZxing = mapOf(
        Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
        Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
        Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
        Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
        Barcode.FORMAT_ITF to BarcodeFormat.ITF,
        Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
        Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
        Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E
    )
    private val fromZxing = toZxing.entries.associate { (k, v) -> v to k }

    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull { toZxing[it] },
        DecodeHintType.TRY_HARDER to true
    )

    /**
     * Decodes on the calling thread and returns a completed Task, whereas ML Kit completes its
     * Task later, off the caller's thread.
     */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        Tasks.forResult(decode(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** ZXing's reader holds no native detector, so there is nothing to release. */
    fun close() {}

    private fun decode(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (_: NotFoundException) {
            return emptyList()
        }
        return results.mapNotNull { result ->
            val format = fromZxing[result.barcodeFormat] ?: return@mapNotNull null
            // For 1D codes ZXing's points lie along one scan line, so this box can be nearly flat,
            // unlike ML Kit's box around the whole code.
            val points = result.resultPoints.orEmpty().filterNotNull()
            val box = if (points.isEmpty()) null else Rect(
                points.minOf { it.x }.toInt(), points.minOf { it.y }.toInt(),
                points.maxOf { it.x }.toInt(), points.maxOf { it.y }.toInt()
            )
            Barcode(result.text, format, box)
        }
    }
}
