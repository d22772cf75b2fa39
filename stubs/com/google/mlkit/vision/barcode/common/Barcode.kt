/* Stand-in for ML Kit's Barcode: a code found in an image. Only the members that the app calls. */
package com.google.mlkit.vision.barcode.common

class Barcode(val format: Int, val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
