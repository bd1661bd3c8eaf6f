/*
 * Shows one stored image of the instrument whose id is PPDataModel.topViewInstrumentID, chosen by
 * the imageID index into its imageInfoList. The index is also recorded in
 * ActivitySceneD.carouselImageID. Sharing renders the header view into a PNG in the cache
 * directory and offers it through a FileProvider URI in a chooser. Editing passes the same index
 * to ActivitySceneE2 and closes this screen. Analytics calls log the page opening and the share
 * action.
 */
package jp.co.dalratix.ux.playerport

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import jp.co.dalratix.ux.playerport.data.PPDataModel

class ActivitySceneE1 : AppCompatActivity() {

    /**
     * Used for two events: the page view in onStart and the share-open event in shareImage.
     */
    private val analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_e1)

        // The background is set before the saved-state check, so it applies even when the app is
        // about to restart.
        this.findViewById<ConstraintLayout>(R.id.root_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.black1))

        // A recreated instance restarts the app and returns, so none of the views or listeners
        // below get set up.
        if (savedInstanceState != null) {
            Helper.restartApp(this)
            return
        }

        Helper.scaleTextViewSize(this.findViewById(R.id.txt_edit_header_e1))
        Helper.scaleTextViewSize(this.findViewById(R.id.txt_model_series_e1))
        Helper.scaleTextViewSize(this.findViewById(R.id.txt_model_number_e1))
        Helper.scaleTextViewSize(this.findViewById(R.id.txt_no_image))

        // imageID indexes imageInfoList, and 0 means the main photo. If extras exist but lack the
        // key, getInt returns 0.
        val imageID = this.intent.extras?.getInt("imageID") as Int
        // first throws NoSuchElementException when no instrument has the top view id.
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
        this.setupHeaderImage(instrument, imageID)

        ActivitySceneD.carouselImageID = imageID

        this.findViewById<Button>(R.id.btn_close_e1).setOnClickListener {
            this.finish()
        }
        this.findViewById<Button>(R.id.btn_share_e1).setOnClickListener {
            this.shareImage(instrument.modelNumber)
        }
        // Editing replaces this screen, so going back from E2 does not return here.
        this.findViewById<Button>(R.id.btn_edit_header_e1).setOnClickListener {
            val intent = Intent(this, ActivitySceneE2::class.java)
            intent.putExtra("imageID", imageID)
            this.startActivity(intent)
            this.finish()
        }
    }

    /**
     * Runs on every start, so returning from the share chooser logs the page view again.
     */
    override fun onStart() {
        super.onStart()
        this.analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Header_open")
    }

    private fun setupHeaderImage(instrument: PPDataModel.Instrument, index: Int) {
        // Example: id 7 with imageName head.png gives <instrumentsDir>/7/head_small.jpg.
        // substringBeforeLast drops only the last extension, and a name with no dot is kept whole.
        val dir = PPDataModel.getInstrumentsDir() + "/" + instrument.id
        val fileName = instrument.imageInfoList[index].imageName.substringBeforeLast(".")
        val path = dir + "/" + fileName + "_small.jpg"
        // An empty name skips decoding. A missing or unreadable file also leaves bitmap null.
        val bitmap = if (fileName.isEmpty()) null else BitmapFactory.decodeFile(path)
        // An empty series shows the default name; otherwise the series name gets a "My " prefix.
        this.findViewById<TextView>(R.id.txt_model_series_e1).text =
            if (instrument.modelSeries.isEmpty()) Helper.DEFAULT_SERIES_NAME else "My ${instrument.modelSeries}"
        this.findViewById<TextView>(R.id.txt_model_number_e1).text = instrument.modelNumber

        // Index 0 fills the photo slot and shows either the no-image label or the foreground
        // overlay. Any other index fills the header background and hides the photo block.
        if (index == 0) {
            this.findViewById<ImageView>(R.id.img_photo).setImageBitmap(bitmap)
            this.findViewById<TextView>(R.id.txt_no_image).visibility = if (fileName.isEmpty()) View.VISIBLE else View.GONE
            this.findViewById<View>(R.id.view_foreground).visibility = if (fileName.isEmpty()) View.GONE else View.VISIBLE
        } else {
            this.findViewById<ImageView>(R.id.img_header_back).setImageBitmap(bitmap)
            this.findViewById<ConstraintLayout>(R.id.view_instrument_photo).visibility = View.GONE
        }
    }

    private fun shareImage(modelNumber: String) {
        val headerMainView = this.findViewById<ConstraintLayout>(R.id.view_header_image)
        val bitmap = getBitmapFromView(headerMainView)

        try {
            // The file name is fixed, so each share overwrites the previous image.
            val cacheFile = File(this.cacheDir, "yamaha_playerport_share.png")
            FileOutputStream(cacheFile).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, Helper.QUALITY_100, stream)
                stream.flush()
            }

            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws and the catch below handles it.
            val uri = FileProvider.getUriForFile(this, "jp.co.dalratix.ux.playerport.provider", cacheFile)
            val shareText = "#yamaha_playerport #$modelNumber"

            this.analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Header_share_open")

            // The read grant lets the receiving app open the content URI. The MIME type comes from
            // the resolver, not a hard-coded string.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                type = this@ActivitySceneE1.contentResolver.getType(uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            this.startActivity(Intent.createChooser(shareIntent, this.getString(R.string.txt_share_content)))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getBitmapFromView(view: View): Bitmap {
        // The view must already be laid out with a width and height above zero, because
        // createBitmap rejects zero sizes.
        val bitmap = Bitmap.createBitmap(
            view.width,
            view.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The background is painted first, or white when there is none, so the PNG has no
        // transparent areas behind the content.
        view.background?.draw(canvas) ?: canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

}
