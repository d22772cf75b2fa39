/*
 * Stand-in for CameraX's core (androidx.camera.core): there is no camera device here, so this one "sees" a
 * picture file, named by the system property camera.picture (none: it sees nothing). Bound, it shows the
 * picture in the preview, feeds it as YUV_420_888 frames of the analysis resolution to the image analyzer and
 * writes it as the captured JPEG; it keeps the last focus action it was given. Only the members that the app calls are here.
 */
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import android.util.Size
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/** The picture in front of the lens, and the JPEG that the camera makes of it. */
class Picture(file: File) {
    private val rgb = ImageIO.read(file).let { src ->
        BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB).also { it.graphics.drawImage(src, 0, 0, null) }
    }
    val jpeg: ByteArray = ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()

    /** A frame of the picture scaled to fit [maxSide], as the analysis stream gives it. */
    fun frame(maxSide: Int): Image {
        // This stub scales the picture so its longer side is at most maxSide and never enlarges
        // it. CameraX instead picks a supported size near the target. For example, 2480×3508 with
        // 640 gives a frame of 452×640.
        val scale = minOf(1.0, maxSide.toDouble() / maxOf(rgb.width, rgb.height))
        val gray = BufferedImage((rgb.width * scale).toInt(), (rgb.height * scale).toInt(), BufferedImage.TYPE_BYTE_GRAY)
        gray.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(rgb, 0, 0, gray.width, gray.height, null)
            dispose()
        }
        return Frame(gray.width, gray.height, (gray.raster.dataBuffer as DataBufferByte).data)
    }

    companion object {
        /** The file in front of the lens: the one named by the system property camera.picture, if it is there. */
        fun file(): File? = System.getProperty("camera.picture")?.let(::File)?.takeIf { it.isFile }
    }
}

class Camera {
    val cameraControl = CameraControl()
}

class CameraControl {
    /** The last focus and metering request, kept for a run or a test to read. */
    @Volatile var focusAction: FocusMeteringAction? = null

    /**
     * Only stores the action and returns nothing, unlike CameraX, which focuses and returns a
     * future.
     */
    fun startFocusAndMetering(action: FocusMeteringAction) {
        focusAction = action
    }
}

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** A point of the preview, in fractions of its width and height. */
class MeteringPoint(val x: Float, val y: Float)

fun interface MeteringPointFactory {
    fun createPoint(x: Float, y: Float): MeteringPoint
}

class FocusMeteringAction private constructor(val point: MeteringPoint, val autoCancelDurationInMillis: Long) {
    class Builder(private val point: MeteringPoint) {
        private var autoCancelMillis = 5000L

        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = apply { autoCancelMillis = unit.toMillis(duration) }

        fun build() = FocusMeteringAction(point, autoCancelMillis)
    }
}

/** A use case runs from bind to unbind, on the picture that the camera sees then. */
abstract class UseCase {
    open fun start(picture: Picture?) {}

    open fun stop() {}
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun show(picture: Picture?)
    }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    override fun start(picture: Picture?) {
        surfaceProvider?.show(picture)
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(val image: Image?, private val closed: CountDownLatch) : AutoCloseable {
    /**
     * Always 0 here, unlike CameraX, which reports the frame's rotation.
     */
    val imageInfo = ImageInfo(0)

    override fun close() = closed.countDown()
}

/** A YUV_420_888 frame: the Y plane holds the luminance, U and V are neutral. */
private class Frame(private val width: Int, private val height: Int, private val luminance: ByteArray) : Image() {
    private class Plane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
    }

    private val timestamp = System.nanoTime()

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Image.Plane> {
        val chroma = Plane(ByteArray((width + 1) / 2 * ((height + 1) / 2)) { 128.toByte() }, (width + 1) / 2)
        return arrayOf(Plane(luminance, width), chroma, chroma)
    }
    override fun close() {}
}

class ImageAnalysis private constructor(private val targetResolution: Size) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var analyzer: Analyzer? = null
    private var executor: Executor? = null
    @Volatile private var running = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    // Keeps only the latest frame: the next one comes when the analyzer has closed the last.
    override fun start(picture: Picture?) {
        val analyzer = analyzer ?: return
        val executor = executor ?: return
        val frame = picture?.frame(maxOf(targetResolution.width, targetResolution.height)) ?: return
        running = true
        thread(isDaemon = true, name = "camera-frames") {
            while (running) {
                val closed = CountDownLatch(1)
                try {
                    executor.execute { analyzer.analyze(ImageProxy(frame, closed)) }
                } catch (_: RejectedExecutionException) {
                    break
                }
                while (running && !closed.await(100, TimeUnit.MILLISECONDS)) Unit
                Thread.sleep(FRAME_MILLIS)
            }
        }
    }

    override fun stop() {
        running = false
    }

    class Builder {
        private var targetResolution = Size(640, 480)

        fun setTargetResolution(resolution: Size) = apply { targetResolution = resolution }

        /**
         * The strategy is ignored in this stub; frames always wait for the last one to close.
         */
        fun setBackpressureStrategy(strategy: Int) = this

        fun build() = ImageAnalysis(targetResolution)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        private const val FRAME_MILLIS = 50L
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    /** What the camera sees while this is bound; null when unbound. */
    @Volatile private var picture: Picture? = null

    class Builder {
        /**
         * Ignored here, unlike CameraX, which uses it to orient the saved photo.
         */
        fun setTargetRotation(rotation: Int) = this

        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    override fun start(picture: Picture?) {
        this.picture = picture
    }

    override fun stop() {
        picture = null
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val jpeg = picture?.jpeg
        if (jpeg == null) {
            executor.execute { callback.onError(ImageCaptureException("The camera is not bound or sees nothing")) }
            return
        }
        options.file.writeBytes(jpeg)
        executor.execute { callback.onImageSaved(OutputFileResults()) }
    }
}
