package com.rentara.scanner

import gradingserver.GradingServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, out of the default test run: the phone runs MainActivity with the stand-in camera looking at
 * -Dsheet and the grading server stand-in behind DEFAULT_BASE_URL, taps the buttons named in -Dtaps (split by
 * commas) in order, and prints the screen's texts and saves a screenshot under target/ at the start and after
 * each tap. -Dcamera=deny refuses the camera permission.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() = GradingServer().use { server ->
        server.useAsProxy()
        val sheet = System.getProperty("sheet")?.let(::File)
        Phone(sheet, allowCamera = System.getProperty("camera") != "deny").use { phone ->
            val taps = System.getProperty("taps").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            show(phone, "start")
            taps.forEachIndexed { i, label ->
                phone.tap(label)
                show(phone, "tap${i + 1}")
            }
        }
    }

    /** Waits until the screen has stood still for two seconds, then prints its texts and saves a screenshot. */
    private fun show(phone: Phone, name: String) {
        var last = emptyList<String>()
        var stillSince = System.currentTimeMillis()
        phone.settle(30_000) {
            val now = phone.texts()
            // While the sending text shows, the screen never counts as still, even if nothing else
            // changes.
            if (now != last || "Отправка на сервер..." in now) stillSince = System.currentTimeMillis()
            last = now
            // True after more than 2 s unchanged; settle stops after 30 s and the screen is shown
            // anyway.
            System.currentTimeMillis() - stillSince > 2000
        }
        // The same names on every run, so each run overwrites the last one's screenshots.
        val shot = File("target/screen-$name.png")
        phone.screenshot(shot)
        println("== $name: ${shot.path}")
        phone.texts().forEach(::println)
    }
}
