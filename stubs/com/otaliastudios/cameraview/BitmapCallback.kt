// Stand-in for CameraView's BitmapCallback (com.otaliastudios:cameraview).
package com.otaliastudios.cameraview

import android.graphics.Bitmap

fun interface BitmapCallback {
    fun onBitmapReady(bitmap: Bitmap?)
}
