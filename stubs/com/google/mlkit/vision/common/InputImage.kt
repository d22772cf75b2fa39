/*
 * Stand-in for ML Kit's InputImage (ML Kit's native code runs on phones only): the luminance of a camera
 * frame, read from its Y plane. Only the members that the app calls.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val width: Int, val height: Int, val luminance: ByteArray) {
    companion object {
        /** QR codes read the same at any rotation, so the rotation is not applied. */
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val luminance = ByteArray(image.width * image.height)
            for (row in 0 until image.height) {
                buffer.position(row * plane.rowStride)
                buffer.get(luminance, row * image.width, image.width)
            }
            return InputImage(image.width, image.height, luminance)
        }
    }
}
