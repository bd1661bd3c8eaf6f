/*
 * Android screen for the three header image slots of the instrument whose id is
 * PPDataModel.topViewInstrumentID. The slot index arrives in the intent and is kept in imageID,
 * which drives the thumbnail strip, the large preview, the crop and delete buttons and the data
 * record that gets written. An empty slot offers album or camera; an album result is copied into
 * the instrument's directory, the new file name is stored in imageInfoList and saved through
 * PPDataModel.updateInstrument, and ActivitySceneE7 then opens with isNewImage set. Deleting
 * removes both files, clears the slot record and raises static flags on ActivitySceneD; onStart
 * reloads the images whenever isNewImageSet is set.
 */
package jp.co.dalratix.ux.playerport

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import jp.co.dalratix.ux.playerport.data.PPDataModel

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class ActivitySceneE2 : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    companion object {
        /**
         * Shared by every instance through the companion object. This class only reads it and
         * clears it in onStart, so each time it is raised the images reload exactly once.
         */
        @JvmStatic
        var isNewImageSet = false
    }

    // Index of the selected header image
    private var imageID = 0

    // Analytics
    private val analyticsAPIAccessor = AnalyticsAPIAccessor()

    /**
     * Once screen is initially loaded
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_e2)

        // A non-null bundle means Android is recreating the activity. The method restarts the app
        // and returns before any listener is set or imageID is read, so the screen never runs from
        // restored state.
        if (savedInstanceState != null) {
            Helper.restartApp(this)
            return
        }

        // Scale text size
        Helper.scaleTextViewSize(findViewById(R.id.txt_title_e2))
        Helper.scaleTextViewSize(findViewById(R.id.txt_no_image_e2))
        Helper.scaleTextViewSize(findViewById(R.id.txt_template))

        // Assign listeners
        // Close button
        findViewById<Button>(R.id.btn_close_e2).setOnClickListener {
            finish()
        }

        // Thumbnail selection
        arrayListOf<Button>(findViewById(R.id.btn_edit_header_image_1),
                findViewById(R.id.btn_edit_header_image_2),
                findViewById(R.id.btn_edit_header_image_3)).forEach {
            // All three buttons share one handler, which reads the slot index from the tapped
            // button's tag.
            it.setOnClickListener(::editHeaderImage)
        }

        // Crop button
        findViewById<Button>(R.id.btn_crop_header_image).setOnClickListener {
            showCropView()
        }

        // Delete button
        findViewById<Button>(R.id.btn_delete_header_image).setOnClickListener {
            deleteHeaderImage()
        }

        // If the intent has no extras at all, this throws. If extras exist but lack the key,
        // getInt yields 0. The value must be 0 to 2, because it indexes three-element view lists
        // later on.
        imageID = this.intent.extras?.getInt("imageID") ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Int")

        // Show header images
        setThumbImage()
        // Thumbnails are drawn first; setSelectedImage then shows the preview and the border for
        // imageID.
        setSelectedImage()
    }

    override fun onStart() {
        super.onStart()

        // Analytics
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Header_edit_open")

        // Refresh images if a new one has been set
        if (isNewImageSet) {
            // The flag is cleared before the reload, so a later onStart with no new image skips
            // the decoding.
            isNewImageSet = false

            setThumbImage()
            setSelectedImage()
        }
    }

    /**
     * Results other than RESULT_OK are ignored. The album picker reuses the storage-permission
     * constant as its request code, so that code marks an album pick, and any other successful
     * result, such as the camera's REQUEST_HEADER_IMAGE, opens the crop screen directly.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Helper.REQUEST_READ_STORAGE_PERMISSION) {
                val uri = data?.data!!
                // The DATA column gives a file-system path for media-store URIs. A provider that
                // returns no row or no path drops through to the stream copy below.
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = contentResolver.query(uri, projection, null, null, null)
                var filePath: String? = null
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(projection.first())
                    filePath = cursor.getString(columnIndex)
                }
                cursor?.close()
                if (filePath != null) {
                    // File path available: copy the file directly; a path that can't be read
                    // ends in the album error below.
                    try {
                        // copyLocalImage throws before it changes the slot record, so a failed
                        // copy leaves the instrument data as it was.
                        copyLocalImage(filePath)
                    } catch (e: IOException) {
                        filePath = null
                    }
                } else {
                    // Otherwise copy through the content stream
                    filePath = getImagePathFromInputStreamUri(uri)
                }

                // filePath is null here only if the copy from the path or from the stream failed,
                // so the crop screen never opens without a stored image.
                if (filePath != null) {
                    showCropView(true)
                } else {
                    Toast.makeText(this, R.string.toast_e_album_error, Toast.LENGTH_LONG).show()
                }
            } else {
                // No copy is made here; the crop screen still opens with isNewImage true, which
                // resets pan and scale.
                showCropView(true)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions dispatches to onPermissionsGranted or onPermissionsDenied and re-invokes
        // the method annotated with @AfterPermissionGranted for the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // A plain denial does nothing. Only a "don't ask again" denial shows a dialog, which
        // cannot be cancelled and whose OK button opens this app's system settings page.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            val requestTitleID: Int
            val requestInfoID: Int
            // Any request code other than storage is treated as the camera request.
            if (requestCode == Helper.REQUEST_READ_STORAGE_PERMISSION) {
                requestTitleID = R.string.request_storage_permission
                requestInfoID = R.string.request_storage_permission_rationale
            } else {
                requestTitleID = R.string.request_camera_permission
                requestInfoID = R.string.request_camera_permission_rationale
            }

            val builder = AlertDialog.Builder(this)
            builder
                    .setCancelable(false)
                    .setTitle(requestTitleID)
                    .setMessage(requestInfoID)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:jp.co.dalratix.ux.playerport")))
                    }
            builder.create().show()
        }
    }

    /**
     * Set header images as thumbnails
     */
    private fun setThumbImage() {
        // first throws NoSuchElementException if no instrument has the top-view id; the same
        // lookup recurs throughout this class.
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
        val thumbList = arrayListOf<ImageView>(findViewById(R.id.img_thumbnail_1),
                findViewById(R.id.img_thumbnail_2),
                findViewById(R.id.img_thumbnail_3))
        val imageDirPath = PPDataModel.getInstrumentsDir() + "/" + instrument.id

        // The lambda's imageID shadows the field and is the slot position. A list longer than
        // three entries would overrun thumbList. Slot 0 stays visible and shows an add overlay
        // when empty, while slots 1 and 2 are hidden when empty.
        instrument.imageNameList.forEachIndexed { imageID, imageName ->
            val imagePath = imageDirPath + "/" + imageName.substringBeforeLast(".") + "_small.jpg"
            val thumb = if (imageName.isNotEmpty()) BitmapFactory.decodeFile(imagePath) else null
            thumbList[imageID].setImageBitmap(thumb)

            if (imageID == 0) {
                findViewById<ImageView>(R.id.img_add_1).visibility = if (imageName.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            } else {
                thumbList[imageID].visibility = if (imageName.isEmpty()) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            }
        }
    }

    /**
     * Set selected header image
     */
    private fun setSelectedImage() {
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
        val imageDirPath = PPDataModel.getInstrumentsDir() + "/" + instrument.id
        // The name is stripped of its extension here, so an empty stored name stays empty and
        // drives every enabled and visible choice below.
        val imageName = instrument.imageInfoList[imageID].imageName.substringBeforeLast(".")
        val imagePath = imageDirPath + "/" + imageName + "_small.jpg"
        val thumb = if (imageName.isNotEmpty()) BitmapFactory.decodeFile(imagePath) else null

        // Set image
        val selectedThumb = findViewById<ImageView>(R.id.img_header)
        selectedThumb.setImageBitmap(thumb)

        // No image message
        val txtNoImage = findViewById<TextView>(R.id.txt_no_image_e2)
        txtNoImage.visibility = if (imageName.isEmpty()) View.VISIBLE else View.INVISIBLE

        // Border of the selected thumbnail and template label
        arrayListOf<View>(findViewById(R.id.view_border_1),
                findViewById(R.id.view_border_2),
                findViewById(R.id.view_border_3))[imageID].visibility = View.VISIBLE

        // Only the selected border is made visible; hiding the other two is done in
        // editHeaderImage, so a selection change that calls only this method would leave two
        // borders shown.
        val txtTemplate = findViewById<TextView>(R.id.txt_template)
        // Slot 0's label is coloured ppGreen when slot 0 is selected and black otherwise.
        txtTemplate.setTextColor(if (imageID == 0) ContextCompat.getColor(this, R.color.ppGreen) else Color.BLACK)

        // Crop/Delete button
        val imgCrop = findViewById<ImageView>(R.id.img_crop)
        // An empty slot dims the crop and trash icons to Helper.ALPHA_0_4 and disables both
        // buttons, so crop and delete can only act on a stored image.
        imgCrop.alpha = if (imageName.isEmpty()) Helper.ALPHA_0_4 else Helper.ALPHA_1
        findViewById<ImageView>(R.id.img_trash).alpha = imgCrop.alpha

        val btnCrop = findViewById<Button>(R.id.btn_crop_header_image)
        btnCrop.isEnabled = imageName.isNotEmpty()
        findViewById<Button>(R.id.btn_delete_header_image).isEnabled = btnCrop.isEnabled
    }

    /**
     * Edit header image handler
     * @param view Tapped thumbnail button; its tag holds the image index
     */
    private fun editHeaderImage(view: View) {

        // Set imageID
        imageID = view.tag.toString().toInt()
        // ActivitySceneD's carousel is pointed at the same slot, so returning to it shows the slot
        // last touched here.
        ActivitySceneD.carouselImageID = imageID
        setSelectedImage()

        // Change thumbnail
        arrayListOf<View>(findViewById(R.id.view_border_1),
                findViewById(R.id.view_border_2),
                findViewById(R.id.view_border_3)).forEachIndexed { index, border ->
            if (index != imageID) {
                border.visibility = View.INVISIBLE
            }
        }


        // Get instrument data
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
        // Reads imageNameList, whereas setSelectedImage reads imageInfoList. A slot that already
        // has an image is only selected and opens no dialog.
        val imageName = instrument.imageNameList[imageID]

        // If no image is set yet, let the user choose a source for a new one.
        if (imageName.isEmpty()) {
            // The item order decides the when branches below: index 0 is the album, 1 is the
            // camera, and anything else cancels.
            val choiceList = arrayOf<CharSequence>(getString(R.string.alert_select_image_album),
                    getString(R.string.alert_select_image_camera),
                    getString(R.string.cancel))

            // Analytics
            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Header_add_open")

            // Create alert
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder
                    .setCancelable(false)
                    .setItems(choiceList, DialogInterface.OnClickListener { di, i ->
                        when (i) {
                            0 -> {
                                di.dismiss()
                                pickImageFromAlbum()
                            }
                            1 -> {
                                di.dismiss()
                                pickImageFromCamera()
                            }
                            else -> {
                                di.dismiss()
                            }
                        }
                    })
            dialogBuilder.create().show()
        }
    }

    /**
     * Show crop view
     * @param isNewImage If true, pan & scale will reset.
     */
    private fun showCropView(isNewImage: Boolean = false) {
        // The crop button calls this with the default false, which keeps the saved pan and scale.
        // Image results pass true.
        val cropIntent = Intent(this, ActivitySceneE7::class.java)
        cropIntent.putExtra("imageID", imageID)
        cropIntent.putExtra("isNewImage", isNewImage)
        startActivity(cropIntent)
    }

    /**
     * Delete header image
     */
    private fun deleteHeaderImage() {

        // Create AlertDialog
        val builder = AlertDialog.Builder(this)
        builder
                .setCancelable(false)
                .setMessage(R.string.alert_delete_header_image)
                .setPositiveButton(R.string.ok) { _, _ ->
                    // Delete original/small images in storage
                    val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
                    // The small copy's path is derived the same way as the thumbnails; for
                    // example, ".../abc.jpg" becomes ".../abc_small.jpg". The result of delete is
                    // not checked, so a missing original does not stop the record from being
                    // cleared.
                    var imagePath = instrument.getImagePath(imageID)
                    val file = File(imagePath)
                    Log.d(Helper.LOG_TAG, "Delete header image: $file")
                    file.delete()
                    imagePath = imagePath.substringBeforeLast(".") + "_small.jpg"
                    val smallImageFile = File(imagePath)
                    if (smallImageFile.exists()) {
                        Log.d(Helper.LOG_TAG, "Delete header image (small): $smallImageFile")
                        smallImageFile.delete()
                    }

                    // Remove record from instrument data
                    instrument.imageInfoList[imageID].imageName = ""
                    // Both the name and the crop flag are reset, so a later image in this slot
                    // starts without a crop area. updateInstrument then saves the change.
                    instrument.imageInfoList[imageID].hasCropArea = false
                    PPDataModel.updateInstrument(instrument)
                    PPDataModel.isTopViewHeaderUpdated = true

                    // Remove header image from this scene
                    setThumbImage()
                    // Redrawing leaves the slot empty, with crop and delete disabled and "no
                    // image" shown.
                    setSelectedImage()

                    // Update scene D
                    ActivitySceneD.updateHeader = true
                    // These static fields tell ActivitySceneD to rebuild its header and which
                    // carousel slot to show.
                    ActivitySceneD.carouselImageID = imageID
                }
                .setNegativeButton(R.string.cancel, null)
        builder.create().show()
    }

    /**
     * Pick existing header image
     */
    @AfterPermissionGranted(Helper.REQUEST_READ_STORAGE_PERMISSION)
    private fun pickImageFromAlbum() {

        // Check permissions/Request if needed
        val perms = Manifest.permission.READ_EXTERNAL_STORAGE
        // Without permission, the request is made with the same code as the annotation, so
        // EasyPermissions calls this method again after a grant.
        if (EasyPermissions.hasPermissions(this, perms)) {
            val mimeTypes = arrayOf("image/jpeg", "image/png")
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }

            // Analytics
            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Header_album_open")

            // The permission constant doubles as the activity request code; onActivityResult
            // depends on this to tell an album pick apart.
            startActivityForResult(intent, Helper.REQUEST_READ_STORAGE_PERMISSION)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.request_storage_permission), Helper.REQUEST_READ_STORAGE_PERMISSION, perms)
        }
    }

    /**
     * Copy file
     * @param src Source file
     * @param dst Destination file
     */
    @Throws(IOException::class)
    private fun copyFile(src: File, dst: File) {
        // The whole source is copied with one transferTo call starting at offset 0. Both channels
        // are closed in finally, even when the transfer throws.
        val inChannel = FileInputStream(src).channel
        val outChannel = FileOutputStream(dst).channel
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel)
        } finally {
            inChannel.close()
            outChannel.close()
        }
    }

    /**
     * Copy local image to storage
     * @param srcImagePath Image path
     */
    private fun copyLocalImage(srcImagePath: String) {

        // Create directory/Get file name
        val instrumentDirPath = PPDataModel.getInstrumentsDir() + "/" + PPDataModel.topViewInstrumentID
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
        // Each copy gets a fresh name from createImageName, so the slot's old file is not
        // overwritten.
        val imageName = PPDataModel.Instrument.createImageName(PPDataModel.topViewInstrumentID)
        val imagePath = instrumentDirPath + "/" + imageName

        // Copy file
        copyFile(File(srcImagePath), File(imagePath))

        // Add record in Instrument object and update instrument data
        instrument.imageInfoList[imageID].imageName = imageName
        // Runs only after copyFile succeeds. An IOException propagates to onActivityResult, which
        // turns it into the album error toast.
        PPDataModel.updateInstrument(instrument)
    }

    /**
     * Take a picture using camera
     */
    @AfterPermissionGranted(Helper.REQUEST_CAMERA_PERMISSION)
    private fun pickImageFromCamera() {

        // Check permissions/Request if needed
        val perms = Manifest.permission.CAMERA
        if (EasyPermissions.hasPermissions(this, perms)) {
            // if you can get camera permission, show camera activity
            val cameraIntent = Intent(this, ActivityCameraView::class.java).apply {
                // The camera screen receives the E5 screen id and the slot index; its result
                // arrives under REQUEST_HEADER_IMAGE.
                putExtra("screenID", Helper.ScreenID.E5.name)
                putExtra("imageID", imageID)
            }

            // Analytics
            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Header_camera_open")

            startActivityForResult(cameraIntent, Helper.REQUEST_HEADER_IMAGE)
        } else {
            // Same pattern as the album: the request code matches the annotation, so this method
            // is re-run after a grant.
            EasyPermissions.requestPermissions(this, getString(R.string.request_camera_permission), Helper.REQUEST_CAMERA_PERMISSION, perms)
        }
    }

    /**
     * Convert InputStreamUri to image path
     * @param uri Uri
     * @return Image path
     */
    private fun getImagePathFromInputStreamUri(uri: Uri): String? {

        var inputStream: InputStream? = null
        var filePath: String? = null

        // A URI without an authority is not opened, and null is returned, which leads to the album
        // error toast.
        if (uri.authority != null) {
            try {
                // openInputStream's FileNotFoundException and any IOException from copying are
                // logged here and end as a null path.
                inputStream = this.contentResolver.openInputStream(uri) // context needed
                val file = createImageFileFrom(inputStream)
                // createImageFileFrom returns null only for a null stream, so a non-null path
                // means the file was written and recorded.
                filePath = file?.path

            } catch (e: FileNotFoundException) {
                Log.d(Helper.LOG_TAG, "$e")

            } catch (e: IOException) {
                Log.d(Helper.LOG_TAG, "$e")

            } finally {
                try {
                    // The input stream is closed on success and on failure; a close error is only
                    // printed.
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        }

        return filePath
    }

    /**
     * Write Input Stream into a new header image file
     * @param inputStream InputStream
     */
    @Throws(IOException::class)
    private fun createImageFileFrom(inputStream: InputStream?): File? {

        var targetFile: File? = null

        if (inputStream != null) {
            // Copies in 8 KiB chunks; for example, a 20,000-byte image takes three reads of 8192,
            // 8192 and 3616 bytes before read returns -1.
            val bufferSize = 8 * 1024
            var read: Int
            val buffer = ByteArray(bufferSize)

            // Create file
            val instrumentDirPath = PPDataModel.getInstrumentsDir() + "/" + PPDataModel.topViewInstrumentID
            val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
            val imageName = PPDataModel.Instrument.createImageName(PPDataModel.topViewInstrumentID)
            val imagePath = instrumentDirPath + "/" + imageName

            targetFile = File(imagePath)
            // Creates the file under a fresh name, or truncates it if one already exists.
            val outStream = FileOutputStream(targetFile)

            // Write to the file
            read = inputStream.read(buffer)
            // read returns -1 at end of stream; each chunk writes only the bytes actually read.
            while (read != -1) {
                outStream.write(buffer, 0, read)
                read = inputStream.read(buffer)
            }
            outStream.flush()

            // Add image info to Instrument object and update instrument data
            instrument.imageInfoList[imageID].imageName = imageName
            // The slot record is updated only after every byte is written and flushed, so a read
            // or write failure above leaves the instrument data unchanged.
            PPDataModel.updateInstrument(instrument)

            try {
                outStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Null only when the stream was null; otherwise this is the stored file, and its path
        // becomes the caller's result.
        return targetFile
    }
}
