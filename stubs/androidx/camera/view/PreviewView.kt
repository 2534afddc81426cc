// Stand-in for CameraX's PreviewView: a plain dark view (no camera picture is rendered) with the
// members the app sets.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    enum class ScaleType { FILL_CENTER }

    enum class ImplementationMode { COMPATIBLE }

    val surfaceProvider = object : Preview.SurfaceProvider {}
    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.COMPATIBLE

    init {
        setBackgroundColor(Color.DKGRAY)
    }
}
