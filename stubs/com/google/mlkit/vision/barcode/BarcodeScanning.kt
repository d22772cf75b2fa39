/*
 * Stand-in for ML Kit's barcode scanning (its native code runs on phones only): finds the QR codes of an
 * image with ZXing, off the main thread, and answers with the real Task of play-services-tasks.
 * Only the members that the app calls.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.util.concurrent.Executors

fun interface BarcodeScanner {
    fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "barcode-scanning").apply { isDaemon = true } }

    /**
     * Finds QR codes only, unlike ML Kit, whose default client reads every format.
     */
    fun getClient() = BarcodeScanner { image -> Tasks.call(worker) { findQrCodes(image) } }

    private fun findQrCodes(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        return try {
            QRCodeMultiReader()
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
                .map { Barcode(Barcode.FORMAT_QR_CODE, it.text) }
        } catch (_: NotFoundException) {
            emptyList()
        }
    }
}
