package jp.co.dalratix.ux.playerport

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface

object Util_Exif {
    /**
     * Returns the bitmap turned upright by the EXIF orientation of the file at path; the bitmap as
     * it is when there is no bitmap or no orientation to apply.
     */
    fun rotateBitmap(path: String, bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }
        val orientation = ExifInterface(path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
