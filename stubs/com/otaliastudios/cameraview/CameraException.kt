// Stand-in for CameraView's CameraException (com.otaliastudios:cameraview).
package com.otaliastudios.cameraview

class CameraException(cause: Throwable? = null) : RuntimeException(cause)
