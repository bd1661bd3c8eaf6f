// Stand-in for CameraView's FileCallback (com.otaliastudios:cameraview).
package com.otaliastudios.cameraview

import java.io.File

fun interface FileCallback {
    fun onFileReady(file: File?)
}
