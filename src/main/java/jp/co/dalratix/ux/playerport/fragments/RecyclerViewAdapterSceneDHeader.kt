/*
 * Fills a header carousel with one page per entry in the parent activity's carouselImageIDs. Each
 * page shows an image of the instrument whose id is PPDataModel.topViewInstrumentID. An image id
 * indexes that instrument's imageInfoList; the file name without its extension, plus "_small.jpg"
 * under the instrument's folder, gives the bitmap to decode. Id 0 is shown as a foreground photo
 * panel over a cleared background, and any other id as the full background. Tapping a page starts
 * ActivitySceneE1 with the id in the "imageID" extra.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import jp.co.dalratix.ux.playerport.ActivitySceneD
import jp.co.dalratix.ux.playerport.ActivitySceneE1
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel

class RecyclerViewAdapterSceneDHeader(private val mParentActivity: ActivitySceneD) : RecyclerView.Adapter<RecyclerViewAdapterSceneDHeader.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_scene_d_header, parent, false)

        // Scale the "no image" text
        Helper.scaleTextViewSize(view.findViewById(R.id.txt_no_image))

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val imageID = mParentActivity.carouselImageIDs[position]
        // first throws NoSuchElementException when no instrument has that id, so a match must
        // exist. The lookup runs again on every bind.
        val instrument = PPDataModel.instrumentList.first {
            it.id == PPDataModel.topViewInstrumentID
        }

        // Load header background image
        val instImageDir = "${PPDataModel.getInstrumentsDir()}/${instrument.id}"
        val imageNameWithExt = instrument.imageInfoList[imageID].imageName
        // For "front.png" this gives "front" and the file ".../<id>/front_small.jpg". A name
        // without a dot is kept whole, and "a.b.jpg" gives "a.b".
        val imageName = imageNameWithExt.substringBeforeLast(".") // Strip file extension

        val imageFilePath = "$instImageDir/${imageName}_small.jpg"
        // An empty name skips decoding. BitmapFactory.decodeFile also returns null when the file
        // is missing or cannot be decoded.
        val bitmap: Bitmap? = if (imageName.isNotEmpty()) {
            BitmapFactory.decodeFile(imageFilePath)
        } else {
            null
        }

        // Image 0 shows the instrument photo, or the "no image" text when there is no name. Other
        // images only set the background and hide the photo panel. A recycled holder may have shown
        // another image, so image 0 also clears the background and shows the panel again.
        if (imageID == 0) {
            holder.mImageBackground.setImageBitmap(null)
            holder.mViewInstrument.visibility = View.VISIBLE
            holder.mImageInstrument.setImageBitmap(bitmap)
            // The "no image" text and the foreground view are always shown in opposite states.
            holder.mTextNoImage.visibility = if (imageName.isEmpty()) View.VISIBLE else View.GONE
            holder.mViewForeground.visibility = if (imageName.isNotEmpty()) View.VISIBLE else View.GONE
        } else {
            holder.mImageBackground.setImageBitmap(bitmap)
            holder.mViewInstrument.visibility = View.GONE
        }

        holder.mView.setOnClickListener {
            val intent = Intent(mParentActivity, ActivitySceneE1::class.java)
            // The id is passed under the key "imageID", and the receiving activity must read the
            // same key.
            intent.putExtra("imageID", imageID)
            mParentActivity.startActivity(intent)
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mImageBackground: ImageView = mView.findViewById(R.id.img_header_back)
        val mViewInstrument: ConstraintLayout = mView.findViewById(R.id.view_instrument_photo)
        val mImageInstrument: ImageView = mView.findViewById(R.id.img_photo)
        val mTextNoImage: TextView = mView.findViewById(R.id.txt_no_image)
        val mViewForeground: View = mView.findViewById(R.id.view_foreground)
    }

    override fun getItemCount(): Int {
        return mParentActivity.carouselImageIDs.size
    }
}
