// Stand-in for CameraView (com.otaliastudios:cameraview), whose preview needs a camera and GL that
// the host lacks: a plain view that "opens" when its lifecycle owner resumes and "closes" when it
// pauses. A picture is the image file that the Java system property "cameraview.picture" names
// (the scene in front of the lens) or, without it, a plain grey 640x480 JPEG frame.
package com.otaliastudios.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.File

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val listeners = ArrayList<CameraListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setLifecycleOwner(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mainHandler.post { listeners.toList().forEach { it.onCameraOpened(CameraOptions()) } }
                Lifecycle.Event.ON_PAUSE -> mainHandler.post { listeners.toList().forEach { it.onCameraClosed() } }
                else -> {}
            }
        })
    }

    fun addCameraListener(listener: CameraListener) {
        listeners.add(listener)
    }

    fun takePicture() {
        val result = PictureResult(pictureBytes())
        mainHandler.post { listeners.toList().forEach { it.onPictureTaken(result) } }
    }

    fun takePictureSnapshot() {
        takePicture()
    }

    private fun pictureBytes(): ByteArray {
        val path = System.getProperty("cameraview.picture")
        if (path != null) return File(path).readBytes()
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.GRAY)
        val out = ByteArrayOutputStream()
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }
}
