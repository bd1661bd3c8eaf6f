// Stand-in for CameraView's PictureResult (com.otaliastudios:cameraview): the bytes of a taken
// picture (an encoded image), decoded or written on request; callbacks come on the main thread.
package com.otaliastudios.cameraview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

class PictureResult(val data: ByteArray) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Decodes the picture and scales it down, keeping its aspect ratio, to fit within
     * maxWidth x maxHeight. A picture that already fits keeps its size.
     */
    fun toBitmap(maxWidth: Int, maxHeight: Int, callback: BitmapCallback) {
        var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        if (bitmap != null) {
            val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            if (scale < 1f) {
                val width = maxOf(1, Math.round(bitmap.width * scale))
                val height = maxOf(1, Math.round(bitmap.height * scale))
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            }
        }
        mainHandler.post { callback.onBitmapReady(bitmap) }
    }

    fun toBitmap(callback: BitmapCallback) {
        toBitmap(Int.MAX_VALUE, Int.MAX_VALUE, callback)
    }

    /**
     * Writes the picture's bytes to file; the callback gets null when the write fails.
     */
    fun toFile(file: File, callback: FileCallback) {
        val result = try {
            file.writeBytes(data)
            file
        } catch (e: IOException) {
            null
        }
        mainHandler.post { callback.onFileReady(result) }
    }
}
