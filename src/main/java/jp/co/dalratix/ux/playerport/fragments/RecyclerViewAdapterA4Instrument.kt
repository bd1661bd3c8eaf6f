/*
 * Shows each instrument in PPDataModel.instrumentList as a fixed-height row with series, number
 * and a header thumbnail, and passes row and delete-button taps to FragmentA4 with the
 * instrument's id. Row size, margin, text sizes and thumbnail size come from Helper's scaling
 * methods. On bind, getItemImage keeps a square thumb.jpg in the instrument's folder, rebuilding
 * it from the header's "_small.jpg" when the file is absent or when PPDataModel flags the top-view
 * instrument's header as updated. It then clears that shared flag.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileOutputStream

import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel

/**
 * [RecyclerView.Adapter] that can display a [PPDataModel.Instrument].
 */
internal class RecyclerViewAdapterA4Instrument(
    private val mParentFragment: FragmentA4
) : RecyclerView.Adapter<RecyclerViewAdapterA4Instrument.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_a4_instrument, parent, false)
        // Set Size
        view.layoutParams = getScaledLayout()
        // Each row gets its own StateListDrawable, so pressed states of different rows stay
        // separate.
        view.background = getSLDBackground()
        val txtModelSeries = view.findViewById<TextView>(R.id.txt_model_series_a4)
        Helper.scaleTextViewSize(txtModelSeries)
        val txtModelNumber = view.findViewById<TextView>(R.id.txt_model_number_a4)
        Helper.scaleTextViewSize(txtModelNumber)
        val txtNoImage = view.findViewById<TextView>(R.id.txt_no_image)
        Helper.scaleTextViewSize(txtNoImage)
        return ViewHolder(view)
    }

    /* Replace the contents of a view */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = PPDataModel.instrumentList[position]
        // itemImage
        val headerImg: String = item.imageNameList.first()
        val itemImage = getItemImage(item, headerImg)
        /* Bind */
        holder.mSeriesView.text = item.modelSeries
        holder.mNumberView.text = item.modelNumber
        holder.mPhoto.setImageBitmap(itemImage)
        // The "no image" label and the foreground overlay are always shown opposite to each other.
        holder.mTextNoImage.visibility = if (headerImg.isEmpty()) View.VISIBLE else View.GONE
        holder.mViewForeground.visibility = if (headerImg.isEmpty()) View.GONE else View.VISIBLE
        // Callbacks pass item.id rather than the position, so the fragment gets the instrument
        // even if the list shifts.
        holder.mView.setOnClickListener {
            mParentFragment.selectInstrument(item.id)
        }
        holder.mView.findViewById<Button>(R.id.btn_delete_instrument_a4).setOnClickListener {
            mParentFragment.deleteInstrument(item.id)
        }
    }

    /**
     * The count follows the shared list, so the fragment must notify this adapter after selecting
     * or deleting changes it.
     */
    override fun getItemCount(): Int = PPDataModel.instrumentList.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mSeriesView: TextView = mView.findViewById(R.id.txt_model_series_a4)
        val mNumberView: TextView = mView.findViewById(R.id.txt_model_number_a4)
        val mPhoto: ImageView = mView.findViewById(R.id.img_photo)
        val mTextNoImage: TextView = mView.findViewById(R.id.txt_no_image)
        val mViewForeground: View = mView.findViewById(R.id.view_foreground)

        override fun toString(): String {
            return super.toString() + " '" + mNumberView.text + "'"
        }
    }

    // private Member Functions
    private fun getScaledLayout(): LinearLayout.LayoutParams {
        // Height and margin are scaled by the same Helper call, so the spacing keeps its ratio to
        // the row.
        val cellHeight = Helper.getScaledHeight(Helper.INSTRUMENT_BASE_HEIGHT).toInt()
        val cellMargin = Helper.getScaledHeight(Helper.INSTRUMENT_BASE_MARGIN).toInt()
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight)
        params.bottomMargin = cellMargin
        return params
    }

    private fun getSLDBackground(): StateListDrawable {
        val normalDrawable = Helper.createCornerRadius(Color.WHITE, radii = null)
        val pressedDrawable = Helper.createCornerRadius(Color.LTGRAY, radii = null)
        val sld = StateListDrawable()
        // A StateListDrawable uses the first state that matches. The empty set matches every
        // state, so it must be added last or the pressed drawable would never show.
        sld.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
        sld.addState(IntArray(0), normalDrawable)
        return sld
    }

    private fun getItemImage(item: PPDataModel.Instrument, headerImg: String): Bitmap? {
        var itemImage: Bitmap? = null
        // Example: an id of 7 with a header "front.png" reads "<instruments
        // dir>/7/front_small.jpg" and writes "<instruments dir>/7/thumb.jpg".
        val instrumentPath = PPDataModel.getInstrumentsDir() + "/" + item.id
        val smallImgPath = "$instrumentPath/thumb.jpg"
        // Rebuilds thumb.jpg when it is missing or when the header images of this instrument, the
        // one on the top view, were flagged as updated.
        val headerUpdated = PPDataModel.isTopViewHeaderUpdated && item.id == PPDataModel.topViewInstrumentID
        if (!File(smallImgPath).exists() || headerUpdated) {
            if (headerImg.isNotEmpty()) {
                // substringBeforeLast returns the whole name when it has no dot.
                val fileName = headerImg.substringBeforeLast(".")
                val filePath = "$instrumentPath/${fileName}_small.jpg"
                // A missing or unreadable small image leaves the row without an image.
                val bitmap = BitmapFactory.decodeFile(filePath) ?: return null
                val imageSize = Helper.getScaledWidth(Helper.INSTRUMENT_BASE_THUMB_SIZE).toInt()
                // Both sides get the same scaled width, so the thumbnail is square whatever the
                // source's aspect ratio; false picks unfiltered scaling.
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, false)
                // use closes the stream even if compress throws. An existing thumb.jpg is
                // overwritten.
                FileOutputStream(smallImgPath).use { fileOutStream ->
                    // Header Image
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, Helper.QUALITY_100, fileOutStream)
                }
            }
        }
        // Clears the flag once the top-view instrument's row has rebuilt its thumbnail, so later
        // binds reuse it.
        if (headerUpdated) {
            PPDataModel.isTopViewHeaderUpdated = false
        }
        // Rows with an empty header name get no bitmap, even if an older thumb.jpg is still on
        // disk.
        if (headerImg.isNotEmpty()) {
            itemImage = BitmapFactory.decodeFile(smallImgPath)
        }
        return itemImage
    }
}
