package com.rentara.scanner

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.MotionEvent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModelProvider
import gradingserver.GradingServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes drawing produce real pixels, which the screenshot and pixel checks
 * below read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerJobsTest {
    private val sheet = File("samples/sheet.png")

    @Test
    fun startShowsTheScannerUnderItsTitle() = Phone(null).use { phone ->
        assertTrue(phone.waitFor("Сканер бланков"))
    }

    @Test
    fun refusedCameraAsksForItAndKeepsSendingOff() = Phone(sheet, allowCamera = false).use { phone ->
        assertTrue(phone.waitFor("Нужно разрешение на камеру"))
        assertFalse(phone.isEnabled("Отправить результат"))
    }

    @Test
    fun qrCodeInViewEnablesSending() = Phone(sheet).use { phone ->
        assertTrue(phone.waitFor("QR найден - можно отправлять"))
        assertTrue(phone.isEnabled("Отправить результат"))
    }

    @Test
    fun sheetWithoutQrCodeKeepsSendingOff() = Phone(File("src/test/resources/no-qr.png")).use { phone ->
        assertFalse(phone.waitFor("QR найден - можно отправлять", millis = 3000))
        assertFalse(phone.isEnabled("Отправить результат"))
    }

    @Test
    fun touchOnPreviewFocusesThereForThreeSeconds() = Phone(sheet).use { phone ->
        phone.settle(1000)
        val preview = phone.views().filterIsInstance<PreviewView>().first()
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, preview.width / 4f, preview.height / 2f, 0)
        assertTrue(preview.dispatchTouchEvent(touch))
        val focus = ProcessCameraProvider.getInstance(phone.activity).get().camera.cameraControl.focusAction!!
        assertEquals(0.25f, focus.point.x, 0.01f)
        assertEquals(0.5f, focus.point.y, 0.01f)
        assertEquals(3000L, focus.autoCancelDurationInMillis)
    }

    private fun sent(picture: File, check: (Phone, GradingServer) -> Unit) = GradingServer().use { server ->
        server.useAsProxy()
        Phone(picture).use { phone ->
            assertTrue(phone.waitFor("QR найден - можно отправлять"))
            phone.tap("Отправить результат")
            // The wait stops at the result title or at any text starting with Бланк, which also
            // covers the server's Бланк не найден error.
            phone.settle(20_000) { phone.texts().any { it == "Результат" || it.startsWith("Бланк") } }
            check(phone, server)
        }
    }

    @Test
    fun sendShowsTheGradedSheet() = sent(sheet) { phone, server ->
        val texts = phone.texts()
        for (text in listOf("Результат", "Верно 2 из 5", "Баллы: 2", "Буквы: A C BD - A", "Верно", "Неверно", "Неясно")) {
            assertTrue(text, text in texts)
        }
        assertEquals("3f6c2a9e-5b1d-4c8e-9a7f-1d2e3c4b5a60", server.lastQrPayload)
        val photo = server.lastPhoto!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The app must send a photo whose longer side is at most 2200 and whose every pixel is
        // grey, with red, green and blue equal.
        assertTrue(maxOf(photo.width, photo.height) <= 2200)
        val pixels = IntArray(photo.width * photo.height).also { photo.getPixels(it, 0, photo.width, 0, 0, photo.width, photo.height) }
        assertTrue(pixels.all { Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it) })
    }

    @Test
    fun serverErrorShowsInRedWithoutResult() = sent(File("src/test/resources/unknown-sheet.png")) { phone, _ ->
        assertTrue(lightColorScheme().error.toArgb() in phone.pixelsOf("Бланк не найден"))
        assertFalse("Результат" in phone.texts())
    }

    @Test
    fun resetGoesBackToTheCameraForTheNextSheet() = sent(sheet) { phone, _ ->
        phone.tap("Сбросить и начать заново")
        assertTrue(phone.waitFor("QR найден - можно отправлять"))
        assertFalse("Результат" in phone.texts())
        // This gets the same activity-scoped view model the screen uses, so its state after the
        // reset can be read directly.
        val vm = ViewModelProvider(phone.activity)[MainViewModel::class.java]
        assertNull(vm.outcome.value)
        assertNull(vm.lastError.value)
    }
}
