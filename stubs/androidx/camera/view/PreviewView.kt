/*
 * Stand-in for CameraX's PreviewView: shows the picture that the stand-in camera sees, filling the view.
 * Only the members that the app calls.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { COMPATIBLE }

    enum class ScaleType { FILL_CENTER }

    /**
     * Stored but ignored; the image always center-crops.
     */
    var implementationMode = ImplementationMode.COMPATIBLE
    var scaleType = ScaleType.FILL_CENTER

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider = Preview.SurfaceProvider { picture ->
        val bitmap = picture?.let { BitmapFactory.decodeByteArray(it.jpeg, 0, it.jpeg.size) }
        post { image.setImageBitmap(bitmap) }
    }

    val meteringPointFactory = MeteringPointFactory { x, y -> MeteringPoint(x / width, y / height) }
}
