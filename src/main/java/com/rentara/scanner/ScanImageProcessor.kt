/*
 * Shrinks a camera JPEG before upload. It first samples by a power of two during decode, then
 * scales exactly if needed, desaturates and re-encodes. Each new intermediate bitmap replaces the
 * previous one, which is recycled right away, and the finally block recycles the last one.
 * Undecodable input, any exception or an empty encode all return the original bytes unchanged.
 * prepareScanJpegAsync calls onReady on its own background thread, so callers must switch threads
 * before touching UI.
 */
package com.rentara.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

/**
 * Перед отправкой — масштаб (стороны ≤ [MAX_SIDE_PX]),
 * серое полотно (ч/б), сжатие JPEG. не отправляем полноразмерное фото прямо с камеры.
 */
object ScanImageProcessor {
    private const val MAX_SIDE_PX = 2200

    private const val JPEG_QUALITY = 88

    /**
     * A single thread, so queued async preparations run one at a time in submission order.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    fun prepareScanJpegAsync(rawJpeg: ByteArray, onReady: (ByteArray) -> Unit) {
        ioExecutor.execute {
            onReady(prepareScanJpeg(rawJpeg))
        }
    }

    fun prepareScanJpeg(rawJpeg: ByteArray): ByteArray {
        if (rawJpeg.isEmpty()) return rawJpeg
        // A bounds-only decode reads the width and height without allocating pixel memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(rawJpeg, 0, rawJpeg.size, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        if (w <= 0 || h <= 0) return rawJpeg
        val maxSide = maxOf(w, h)
        var sample = 1
        // Doubles until the sampled long side fits, e.g. 4000 px: 4000 > 2200, so sample 2 gives
        // 2000 and the loop stops.
        while (maxSide / sample > MAX_SIDE_PX) {
            sample *= 2
        }
        val opt = BitmapFactory.Options().apply {
            inSampleSize = sample
        }
        var bmp: Bitmap? = BitmapFactory.decodeByteArray(rawJpeg, 0, rawJpeg.size, opt) ?: return rawJpeg
        try {
            val scaled = scaleDownIfNeeded(bmp!!, MAX_SIDE_PX)
            // Identity check: scaleDownIfNeeded returns the same object when no scaling is needed,
            // so the old bitmap is recycled only when a new one replaced it.
            if (scaled !== bmp) {
                bmp.recycle()
                bmp = scaled
            }
            val gray = toGrayscale(bmp)
            if (gray !== bmp) {
                bmp.recycle()
                bmp = gray
            }
            val out = compressJpeg(bmp, JPEG_QUALITY)
            return if (out.isNotEmpty()) out else rawJpeg
        } catch (_: Exception) {
            return rawJpeg
        } finally {
            // Runs after compress has already copied the pixels into bytes, so recycling here
            // cannot affect the returned array.
            bmp?.recycle()
        }
    }

    private fun scaleDownIfNeeded(bmp: Bitmap, maxSide: Int): Bitmap {
        val w = bmp.width
        val h = bmp.height
        val longSide = maxOf(w, h)
        if (longSide <= maxSide) return bmp
        val scale = maxSide.toFloat() / longSide.toFloat()
        val nw = (w * scale).toInt().coerceAtLeast(1)
        // coerceAtLeast keeps a very thin image from rounding a side down to zero pixels.
        val nh = (h * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bmp, nw, nh, true)
    }

    private fun toGrayscale(src: Bitmap): Bitmap {
        val dst = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dst)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        // Zero saturation turns each pixel into its grey equivalent while the ARGB_8888 target
        // keeps alpha.
        val cm = ColorMatrix().apply { setSaturation(0f) }
        paint.colorFilter = ColorMatrixColorFilter(cm)
        canvas.drawBitmap(src, 0f, 0f, paint)
        return dst
    }

    private fun compressJpeg(bmp: Bitmap, quality: Int): ByteArray {
        // Quality is clamped to 1..100 before encoding.
        val q = quality.coerceIn(1, 100)
        ByteArrayOutputStream().use { bos ->
            bmp.compress(Bitmap.CompressFormat.JPEG, q, bos)
            return bos.toByteArray()
        }
    }
}
