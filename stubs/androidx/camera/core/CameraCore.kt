// Stand-in for CameraX's core use cases (the camera is a device the host lacks): only the members
// the app calls. What the "camera" sees comes from ProcessCameraProvider's frame feeder.
package androidx.camera.core

import android.media.Image
import android.util.Size
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

open class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    var executor: Executor? = null
        private set
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun setTargetResolution(resolution: Size) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageInfo(val rotationDegrees: Int)

/** One frame handed to an analyzer; [close] lets the next frame through. */
class ImageProxy(
    val image: Image?,
    val imageInfo: ImageInfo,
    val width: Int,
    val height: Int,
    private val open: AtomicBoolean
) : AutoCloseable {
    override fun close() {
        open.set(false)
    }
}

class CameraControl {
    var torchOn = false
        private set

    fun enableTorch(torch: Boolean) {
        torchOn = torch
    }
}

class Camera {
    val cameraControl = CameraControl()
}
