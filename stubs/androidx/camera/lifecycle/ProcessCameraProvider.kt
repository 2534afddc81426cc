// Stand-in for CameraX's ProcessCameraProvider (the camera is a device the host lacks). The
// "camera" sees the picture files (PNG or JPEG) in the folder named by the system property
// camera.frames, each for about two seconds, in name order, round and round; nothing when unset.
// While the bound owner is started it hands several frames a second to the analyzer, as
// YUV_420_888 images whose Y plane holds the picture's luminance, dropping frames while the
// previous one is still open.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {

    private var feeder: Thread? = null

    fun unbindAll() {
        feeder?.interrupt()
        feeder = null
    }

    /**
     * The selector is ignored and each call returns a new Camera; in CameraX the selector chooses
     * which camera is bound.
     */
    fun bindToLifecycle(
        owner: LifecycleOwner,
        selector: CameraSelector,
        vararg useCases: UseCase
    ): Camera {
        unbindAll()
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        if (analysis != null) {
            feeder = Thread({ feed(owner.lifecycle, analysis) }, "camera-stand-in").apply {
                isDaemon = true
                start()
            }
        }
        return Camera()
    }

    private fun feed(lifecycle: Lifecycle, analysis: ImageAnalysis) {
        val frames = System.getProperty("camera.frames")?.let { dir ->
            File(dir).listFiles { f -> f.extension.lowercase() in setOf("png", "jpg", "jpeg") }
                ?.sortedBy { it.name }
        }.orEmpty().map { loadFrame(it) }
        val open = AtomicBoolean(false)
        val start = System.currentTimeMillis()
        try {
            while (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                Thread.sleep(FRAME_INTERVAL_MS)
                if (frames.isEmpty() || open.get() ||
                    !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) continue
                val executor = analysis.executor ?: continue
                val analyzer = analysis.analyzer ?: continue
                val frame = frames[((System.currentTimeMillis() - start) / SHOW_MS % frames.size).toInt()]
                open.set(true)
                // Every frame reports rotation 0, whereas on a device ImageInfo carries the
                // sensor's rotation.
                val proxy = ImageProxy(frame, ImageInfo(0), frame.width, frame.height, open)
                try {
                    executor.execute { analyzer.analyze(proxy) }
                } catch (_: java.util.concurrent.RejectedExecutionException) {
                    return
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun loadFrame(file: File): Image {
        val picture = ImageIO.read(file)
        val y = ByteArray(picture.width * picture.height)
        for (row in 0 until picture.height) {
            for (col in 0 until picture.width) {
                val rgb = picture.getRGB(col, row)
                val r = rgb shr 16 and 0xff
                val g = rgb shr 8 and 0xff
                val b = rgb and 0xff
                y[row * picture.width + col] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
            }
        }
        return YuvImage(picture.width, picture.height, y)
    }

    /** A YUV_420_888 frame: the Y plane is the picture's luminance, U and V are neutral grey. */
    private class YuvImage(private val w: Int, private val h: Int, y: ByteArray) : Image() {
        private val grey = ByteBuffer.wrap(ByteArray((w + 1) / 2 * ((h + 1) / 2)) { 128.toByte() })
        private val planes = arrayOf<Plane>(
            BytePlane(w, 1, ByteBuffer.wrap(y)),
            BytePlane((w + 1) / 2, 1, grey),
            BytePlane((w + 1) / 2, 1, grey)
        )

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        /**
         * Each call reads the clock anew, whereas a real Image keeps one capture timestamp.
         */
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    private class BytePlane(
        private val rowStride: Int,
        private val pixelStride: Int,
        private val buffer: ByteBuffer
    ) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer.duplicate()
    }

    companion object {
        private const val FRAME_INTERVAL_MS = 150L
        private const val SHOW_MS = 2000L
        private val instance by lazy { ProcessCameraProvider() }

        /**
         * The future returned here is already complete, whereas CameraX's may complete only once
         * the provider has initialized.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
