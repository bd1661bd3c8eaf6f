/*
 * Lets the user frame a header image inside a fixed outline and saves that framing. onCreate loads
 * the image at the index passed as "imageID" for the instrument selected by
 * PPDataModel.topViewInstrumentID. It rotates the image by its EXIF data and then by the stored
 * orientation, and restores any saved zoom and scroll. Saving reads the zoom, the visible
 * rectangle and the scroll on the main thread. A coroutine then writes a scaled "_small.jpg" copy,
 * records the crop in the model, sets flags for other scenes and finishes on the main thread.
 * Leaving without saving may delete the image file instead.
 */
package jp.co.dalratix.ux.playerport

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.service.OnClearFromRecentService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream

class ActivitySceneE7 : AppCompatActivity() {
    private val analyticsAPIAccessor = AnalyticsAPIAccessor()
    private var imageID = 0
    /**
     * Set while a save is running, so further save taps and back presses are ignored until the
     * coroutine clears it on the main thread.
     */
    private var operationInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_e7)

        // When the activity is recreated with saved state, the app is restarted instead of
        // rebuilding this scene.
        if (savedInstanceState != null) {
            Helper.restartApp(this)
            return
        }

        OnClearFromRecentService.instance?.also {
            it.setTrimActivity(this)
        }

        // Generate the layout.
        val txtTitleE7 = findViewById<TextView>(R.id.txt_title_e7)
        Helper.scaleTextViewSize(txtTitleE7)

        val txtSaveE7 = findViewById<TextView>(R.id.txt_save_e7)
        Helper.scaleTextViewSize(txtSaveE7)

        val btnCloseE7 = findViewById<Button>(R.id.btn_close_e7)
        btnCloseE7.setOnClickListener { onBackPressed() }

        val btnSaveE7 = findViewById<Button>(R.id.btn_save_e7)
        btnSaveE7.setOnClickListener {
            saveCropArea()
        }

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.INVISIBLE

        // Get the image ID from the previous scene.
        imageID = intent.extras?.getInt("imageID") as Int
        // Index 0 gets a square outline whose height equals the screen width; any other index gets
        // half the width. For example, a 1080 px wide screen gives 1080 or 540 px. The same rule
        // sets the size of the saved file.
        val outlineHeight = if (imageID == 0) {
            Helper.displayMetrics.widthPixels
        } else {
            Helper.displayMetrics.widthPixels / 2
        }
        val viewCropArea = findViewById<View>(R.id.view_crop_area)
        viewCropArea.layoutParams.height = outlineHeight

        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
        val imageInfo = instrument.imageInfoList[imageID]

        val imagePath = instrument.getImagePath(imageID)
        var bitmap = if (imagePath.isNotEmpty())
            Helper.decodeSampledBitmapFromFile(imagePath, Helper.IMAGE_TEXTURE_MAX_SIZE, Helper.IMAGE_TEXTURE_MAX_SIZE)
        else
            null

        // Rotate header image according to exif parameter.
        bitmap = Util_Exif.rotateBitmap(imagePath, bitmap)

        // Rotate header image by user if it is specified.
        if (imageInfo.orientation != 0) {
            bitmap = Helper.rotateBitmap(bitmap!!, imageInfo.orientation)
        }

        val imageView = findViewById<ImageScrollView>(R.id.imageView)
        imageView.tag = imageID
        imageView.setImageBitmap(bitmap)
        // Zoom and scroll are restored only when a crop was saved before; otherwise the view keeps
        // its initial position.
        if (imageInfo.hasCropArea) {
            imageView.setZoom(
                imageInfo.zoomScale,
                imageInfo.scrollPosition.x,
                imageInfo.scrollPosition.y
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Track user action.
        analyticsAPIAccessor.trackUserAction(
            EventPlayerPort_PageView,
            "Header_trim_open"
        )
    }

    override fun onBackPressed() {
        // Back is ignored while a save runs, so cancelTrimming cannot delete the file that is
        // being cropped.
        if (operationInProgress) return

        cancelTrimming()
        super.onBackPressed()
    }

    fun cancelTrimming() {
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
        val imageInfo = instrument.imageInfoList[imageID]
        val isNewImage = intent.extras?.getBoolean("isNewImage") as Boolean
        // The file is deleted only when no crop was ever saved and the image is either not index 0
        // or flagged new by the caller, so an existing index-0 image without a crop is kept.
        // Clearing imageName and persisting the instrument drops the reference to the deleted
        // file.
        if (!imageInfo.hasCropArea && (imageID != 0 || isNewImage)) {
            // Delete image as user wants to cancel trimming.
            val file = File(instrument.getImagePath(imageID))
            Log.d(Helper.LOG_TAG, "Delete header image: $file")
            file.delete()
            imageInfo.imageName = ""
            PPDataModel.updateInstrument(instrument)
        }
    }

    private fun saveCropArea() {
        if (operationInProgress) return
        operationInProgress = true

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        // The view state is read here on the main thread; the crop and save run in the background.
        val imageView = findViewById<ImageScrollView>(R.id.imageView)
        val zoomScale = imageView.currentZoom
        val zoomedRect = imageView.zoomedRect
        val scrollPosition = imageView.scrollPosition
        GlobalScope.launch {

            // Save the cropped image.
            val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
            val imageInfo = instrument.imageInfoList[imageID]

            val instrumentDir = PPDataModel.getInstrumentsDir() + "/" + instrument.id

            val drawable = imageView.drawable as BitmapDrawable
            val bitmap = drawable.bitmap
            // The copy sits in the instrument's directory under the image name without its last
            // extension plus "_small.jpg"; for example, "head.png" becomes "head_small.jpg".
            val smallFileName = instrumentDir + "/" + imageInfo.imageName
                .substringBeforeLast(".") + "_small.jpg"
            val outlineWidth = Helper.displayMetrics.widthPixels
            val outlineHeight = if (imageID == 0) {
                outlineWidth
            } else {
                outlineWidth / 2
            }
            // The visible rectangle is cut from the displayed bitmap, which already includes both
            // rotations. It is then scaled without filtering to exactly the outline size.
            val resultBitmap = Helper.getCroppedImage(bitmap, zoomedRect)
            val resultBitmapScaled = Bitmap.createScaledBitmap(
                resultBitmap, outlineWidth, outlineHeight, false
            )
            FileOutputStream(smallFileName).use {
                resultBitmapScaled.compress(Bitmap.CompressFormat.JPEG, Helper.QUALITY_100, it)
            }

            // Update the model.
            imageInfo.hasCropArea = true
            imageInfo.zoomScale = zoomScale
            imageInfo.zoomedRect = zoomedRect
            imageInfo.scrollPosition = scrollPosition
            PPDataModel.updateInstrument(instrument)
            // These static flags are only set here, for other scenes to read.
            PPDataModel.isTopViewHeaderUpdated = true
            ActivitySceneE2.isNewImageSet = true
            ActivitySceneD.updateHeader = true

            // The progress state is reset and the scene closed on the main thread, after the file
            // and the model are written.
            launch(Dispatchers.Main) {
                operationInProgress = false
                progressBar.visibility = View.INVISIBLE
                finish()
            }
        }
    }
}
