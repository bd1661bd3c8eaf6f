// Stand-in for CameraView's CameraOptions (com.otaliastudios:cameraview): the stand-in camera has
// no options to tell.
package com.otaliastudios.cameraview

class CameraOptions
