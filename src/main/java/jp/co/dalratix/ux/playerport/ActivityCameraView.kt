/*
 * Shows a camera preview, enables the shutter once the camera opens, and hands one picture back to
 * the caller in one of two ways chosen by the screenID extra. For B5 it takes a snapshot, turns it
 * into a bitmap bounded by Helper.BASE64_IMAGE_LENGTH, rotates it, writes its Base64 text to the
 * cache directory and returns that file path. Any other screen writes a full picture into the
 * selected instrument's directory and records the image name and orientation on one of that
 * instrument's image entries. The orientation flows from the listener into cameraOrientation, is
 * frozen into pictureOrientation when the shutter is pressed, and is read when the result arrives.
 */
package jp.co.dalratix.ux.playerport

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.FileCallback
import com.otaliastudios.cameraview.PictureResult
import java.io.File
import java.io.FileOutputStream
import jp.co.dalratix.ux.playerport.data.PPDataModel

class ActivityCameraView : AppCompatActivity() {
    private var screenID: String? = null
    /**
     * Latest device orientation reported by the camera listener, with 90 and 270 swapped; read
     * only when the shutter is pressed.
     */
    private var cameraOrientation: Int = 0
    /**
     * Copy of cameraOrientation taken at shutter press, so turning the device while the capture is
     * processed does not change the rotation used for the result.
     */
    private var pictureOrientation: Int = 0
    private lateinit var camera: CameraView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_view)

        findViewById<ConstraintLayout>(R.id.root_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundPrimary))

        // A restored instance restarts the app and returns before the camera is looked up or any
        // listener is set, so no other method here runs against the uninitialised camera.
        if (savedInstanceState != null) {
            Helper.restartApp(this)
            return
        }

        // インテントエクストラなどのデータを取り出す
        intent.extras?.apply {
            screenID = getString("screenID")
        }

        // B5 gets its own title; every other screen, E5 included, shows the generic camera title.
        findViewById<TextView>(R.id.txt_title).text =
            if (screenID == Helper.ScreenID.B5.name) getString(R.string.txt_title_b3) else getString(R.string.txt_title_camera)

        val txList = listOf<TextView>(findViewById(R.id.txt_title), findViewById(R.id.txt_tap))
        for (tx in txList) {
            Helper.scaleTextViewSize(tx)
        }

        // イベントリスナ設定
        findViewById<Button>(R.id.btn_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<FloatingActionButton>(R.id.btn_camera_shutter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                takePicture()
            }
        })

        // 初めはシャッターボタンを無効化
        findViewById<FloatingActionButton>(R.id.btn_camera_shutter).isEnabled = false

        // E5から遷移してきた場合
        if (screenID == Helper.ScreenID.E5.name) {
            // Only a nonzero imageID from E5 shows the crop area; zero leaves that container's
            // visibility unchanged.
            if ((intent.extras?.getInt("imageID") as Int) != 0) {
                // キャプチャーエリアを見せる
                findViewById<ConstraintLayout>(R.id.view_crop_area_container).visibility = View.VISIBLE
            }
        }


        camera = findViewById(R.id.camera_view)
        // Binding to this activity's lifecycle lets the view open and close the camera itself; the
        // shutter stays disabled until onCameraOpened calls updateViews().
        camera.setLifecycleOwner(this)
        camera.addCameraListener(object: CameraListener() {

            override fun onCameraOpened(options: CameraOptions) {
                cameraOpened()
            }

            override fun onCameraError(exception: CameraException) {
                Log.d(Helper.LOG_TAG, "${exception}")
            }

            override fun onPictureTaken(result: PictureResult) {
                pictureTaken(result)
            }

            override fun onOrientationChanged(orientation: Int) {
                // Swaps 90 and 270 and passes any other value through, so a report of 90 is stored
                // as 270 while 0 and 180 stay the same.
                val rotation = when (orientation) {
                    90 -> 270
                    270 -> 90
                    else -> orientation
                }
                cameraOrientation = rotation
            }

            override fun onAutoFocusStart(point: PointF) {}
        })
    }

    private fun takePicture() {
        // Freezes the orientation before capture; pictureTaken() reads pictureOrientation, not
        // cameraOrientation.
        pictureOrientation = cameraOrientation

        // B5 uses a snapshot of the preview; other screens take a full picture.
        if (screenID == Helper.ScreenID.B5.name) {
            // ノートのオーダー読み込み時
            camera.takePictureSnapshot()

        } else {
            // 楽器の画像撮影
            camera.takePicture()
        }
    }

    private fun cameraOpened() {
        updateViews()
    }

    /**
     * Both branches finish the activity from an asynchronous callback, after setting a result. The
     * instrument branch needs topViewInstrumentID to match an entry in instrumentList, or first()
     * throws, and imageID to be a valid index into that instrument's imageInfoList.
     */
    private fun pictureTaken(result: PictureResult) {
        Helper.playCameraShutterSound(this)

        // Disables the close and shutter buttons so neither a second capture nor a close can start
        // before the callback sets the result.
        updateViews(false)

        if (screenID == Helper.ScreenID.B5.name) {
            // ノートのオーダー横読み込み時

            // Bitmap 320 x 320 で取得
            result.toBitmap(Helper.BASE64_IMAGE_LENGTH, Helper.BASE64_IMAGE_LENGTH, object : BitmapCallback {

                override fun onBitmapReady(bitmap: Bitmap?) {
                    // 320 x 320
                    var newBitmap = bitmap

                    // 向きのプロパティが入っている場合は、回転させる
                    if (pictureOrientation != 0) {
                        // A zero orientation leaves the bitmap as delivered; any other value is
                        // applied to the pixels before encoding.
                        newBitmap = Helper.rotateBitmap(bitmap!!, pictureOrientation)
                    }

                    val returnIntent = Intent()
                    val base64Str = Helper.convertImageToBase64String(newBitmap!!)

                    // Base64文字列をアプリ内の一時ストレージに保存
                    try {
                        // The file name is fixed, so each B5 capture overwrites the previous text;
                        // the caller receives this path rather than the Base64 string.
                        val filePath = "${cacheDir.absolutePath}/base64Enc.txt"
                        FileOutputStream(File(filePath)).use { outStream ->
                            outStream.write(base64Str.toByteArray())
                        }
                        returnIntent.putExtra(Helper.KEY_OCR_IMAGE, filePath)
                        setResult(Activity.RESULT_OK, returnIntent)
                    } catch (e: Exception) {
                        // Any failure while writing returns RESULT_CANCELED with an intent that
                        // carries no path.
                        setResult(Activity.RESULT_CANCELED, returnIntent)
                    }
                    finish()
                }
            })

        } else {
            // 楽器の画像撮影

            // 選ばれた楽器指定子のドキュメントのディレクトリからパスを取得
            // instrumentImageIDをインテントエクストラから取得
            val instrumentImageID = intent.extras?.getInt("imageID") as Int

            // 選ばれた楽器指定子
            val instrumentID = PPDataModel.topViewInstrumentID

            // 選ばれた楽器
            val instrument = PPDataModel.instrumentList.first { inst ->
                inst.id == instrumentID
            }

            val instrumentDocsDirPath = "${PPDataModel.getInstrumentsDir()}/${instrumentID}"
            val imageName = PPDataModel.Instrument.createImageName(instrumentID)
            // Built from the same directory and name that are later stored in the image entry, so
            // the record points at the file written by toFile.
            val imageFile = File("${instrumentDocsDirPath}/${imageName}")

            result.toFile(imageFile, object : FileCallback {

                // The result and finish wait until the file is reported ready. A file that could
                // not be written (null) leaves the record as it was and cancels.
                override fun onFileReady(image: File?) {
                    if (image == null) {
                        setResult(Activity.RESULT_CANCELED, Intent())
                        finish()
                        return
                    }
                    // The image name and orientation are stored once the file is written. For this
                    // path the orientation is kept as data, not applied to the pixels.
                    instrument.imageInfoList[instrumentImageID].apply {
                        this.imageName = imageName
                        orientation = pictureOrientation
                    }
                    PPDataModel.updateInstrument(instrument)
                    Log.d(Helper.LOG_TAG, "${imageFile.absolutePath} created.")
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            })
        }
    }

    /**
     * Called with true when the camera opens and with false after a capture. The progress bar is
     * hidden in both cases, so it shows only until the camera first opens; alpha is Helper.ALPHA_1
     * when enabled and Helper.ALPHA_0_4 when disabled.
     */
    private fun updateViews(enable: Boolean = true) {
        findViewById<ProgressBar>(R.id.progressBar)?.apply {
            visibility = View.GONE
        }

        val alpha: Float = when (enable) {
            true -> Helper.ALPHA_1
            else -> Helper.ALPHA_0_4
        }

        findViewById<Button>(R.id.btn_close).isEnabled = enable
        findViewById<FloatingActionButton>(R.id.btn_camera_shutter).alpha = alpha
        findViewById<FloatingActionButton>(R.id.btn_camera_shutter).isEnabled = enable
        findViewById<ImageView>(R.id.img_camera_shutter).alpha = alpha
        findViewById<TextView>(R.id.txt_tap).alpha = alpha
    }
}
