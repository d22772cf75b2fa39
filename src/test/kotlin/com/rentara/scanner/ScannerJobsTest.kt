package com.rentara.scanner

import android.view.MotionEvent
import androidx.camera.core.CameraControl
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerJobsTest {
    private val sheet = File("samples/sheet.png")

    @Test
    fun startShowsTheScannerUnderItsTitle() = Phone(null).use { phone ->
        assertTrue(phone.waitFor("Сканер бланков"))
    }
}
