// Stand-in for CameraView's CameraListener (com.otaliastudios:cameraview): the events the app
// listens to, each doing nothing unless overridden.
package com.otaliastudios.cameraview

import android.graphics.PointF

abstract class CameraListener {

    open fun onCameraOpened(options: CameraOptions) {}

    open fun onCameraClosed() {}

    open fun onCameraError(exception: CameraException) {}

    open fun onPictureTaken(result: PictureResult) {}

    open fun onOrientationChanged(orientation: Int) {}

    open fun onAutoFocusStart(point: PointF) {}
}
