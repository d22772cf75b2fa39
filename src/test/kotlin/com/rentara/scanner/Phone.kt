package com.rentara.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Runs MainActivity in Robolectric as the phone would, with the stand-in camera looking at [picture], and
 * reads and taps what the screen shows through its semantics.
 */
class Phone(picture: File?, allowCamera: Boolean = true) : AutoCloseable {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity = controller.get()

    init {
        // Set before setup(), which binds the camera, and the camera reads this property when
        // bound. Clearing it leaves the camera seeing nothing rather than an earlier test's
        // picture.
        if (picture != null) System.setProperty("camera.picture", picture.path) else System.clearProperty("camera.picture")
        // The user's answer to the permission dialog: "Allow" grants it before it is asked, so it is granted at once.
        if (allowCamera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        controller.setup()
        settle()
        // The activity must have asked during setup; if it did not, lastRequestedPermission is
        // null and this throws.
        if (!allowCamera) {
            val asked = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
            )
            settle()
        }
    }

    /** Lets the main thread run, with the clock moving, until [done] or for [millis] of real time. */
    fun settle(millis: Long = 300, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Each step moves the looper's clock by 20 ms, while background threads such as camera
            // frames and barcode work get the real sleep to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(5)
        }
        // One last check, so a condition met in the final step, or a zero [millis], still counts.
        return done()
    }

    fun waitFor(text: String, millis: Long = 20_000) = settle(millis) { text in texts() }

    /** Every view of the window, depth first. */
    fun views(): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(activity.window.decorView)
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // Throws if the window holds no Compose root.
        val root = views().firstNotNullOf { it as? RootForTest }
        // Lays out first so the semantics show the latest state.
        root.measureAndLayoutForTest()
        // The unmerged tree keeps a button's text as its own child node, which is why control()
        // climbs to the parent that takes the click.
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * Several Text entries of one node join with ", ".
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    /** Every text on the screen, in order. */
    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    /**
     * Throws if no node shows exactly [text].
     */
    private fun node(text: String) = nodes().first { it.text() == text }

    /** The control that holds [label]: the node that takes its clicks. */
    private fun control(label: String) = generateSequence(node(label)) { it.parent }
        .first { SemanticsActions.OnClick in it.config }

    fun isEnabled(label: String) = SemanticsProperties.Disabled !in control(label).config

    fun tap(label: String) {
        // Calls the click action directly, not a touch, and throws if the action has no lambda.
        control(label).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** The pixels of the screen where [text] stands. */
    fun pixelsOf(text: String): IntArray {
        // Bounds are truncated to whole pixels and read from a fresh screenshot, so they must lie
        // inside the window.
        val bounds = node(text).boundsInWindow
        val width = bounds.width.toInt()
        val height = bounds.height.toInt()
        return IntArray(width * height).also {
            screenshot().getPixels(it, 0, width, bounds.left.toInt(), bounds.top.toInt(), width, height)
        }
    }

    fun screenshot(): Bitmap {
        val root = activity.window.decorView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    fun screenshot(file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun close() {
        // Destroying the activity makes the camera provider unbind everything through its
        // lifecycle observer; settle lets the posted work finish.
        controller.pause().stop().destroy()
        settle(50)
    }
}
