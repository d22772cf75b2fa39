/*
 * Stand-in for CameraX's ProcessCameraProvider: one back camera that sees the picture file named by the
 * system property camera.picture (see androidx.camera.core.Picture). Only the members that the app calls,
 * and the camera itself, for a run or a test to read its last focus action.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Picture
import androidx.camera.core.UseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class ProcessCameraProvider private constructor() {
    val camera = Camera()
    private val bound = mutableListOf<UseCase>()
    private var observed: LifecycleOwner? = null

    // The screen binds again on every loading change: the picture is read only when its file changes.
    private var pictureFile: File? = null
    private var picture: Picture? = null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val file = Picture.file()
        if (file != pictureFile) {
            pictureFile = file
            picture = file?.let(::Picture)
        }
        useCases.forEach { it.start(picture) }
        bound += useCases
        if (owner !== observed) {
            observed = owner
            owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) = unbindAll()
            })
        }
        return camera
    }

    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { it.stop() }
        bound -= useCases.toSet()
    }

    fun unbindAll() = unbind(*bound.toTypedArray())

    companion object {
        private val instance = ProcessCameraProvider()

        // Already complete, and a plain Future, unlike CameraX's ListenableFuture.
        fun getInstance(context: Context): Future<ProcessCameraProvider> = CompletableFuture.completedFuture(instance)
    }
}
