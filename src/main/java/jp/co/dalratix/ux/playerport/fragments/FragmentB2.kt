/*
 * Shows the captured instrument photo with two horizontal snapping lists of ranked predictions:
 * model kinds, and the series under the chosen kind. On the first showing both lists start hidden
 * a few items in. onResume then smooth-scrolls the kind list back to its first item while it fades
 * in, and when it arrives the same scroller runs on the series list. Once both lists are opaque,
 * the buttons are re-enabled and the host activity records that the animation is finished. The
 * selected indices and that flag live on the host activity, so a recreated fragment restores the
 * positions instead of replaying the animation, and Next turns the chosen pair into a guide ID for
 * FragmentB3.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.PictureResult

import jp.co.dalratix.ux.playerport.ActivitySceneB
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.EventwindowB2_Next
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.modelIDList
import jp.co.dalratix.ux.playerport.service.ModelPredictionInfo

import kotlinx.android.synthetic.main.fragment_b2.*

import kotlin.collections.listOf
import kotlin.math.ceil

/**
 * Milliseconds per pixel returned to LinearSmoothScroller, so scrolling 300 px takes about 600 ms.
 */
private const val SCROLLER_SPEED_MS = 2.0f
/**
 * Ranking position the intro animation starts from, capped by how many results exist.
 */
private const val SCROLLER_START_ITEM = 3
/**
 * Alpha added on each onScrolled callback while a list fades in, so going from 0 to 1 takes about
 * 100 callbacks unless the list reaches its start first.
 */
private const val SCROLLER_ALPHA_ADDEND = 0.01f

class FragmentB2 : Fragment() {
   // assign model prediction result
   private lateinit var mPredictionResult: List<ModelPredictionInfo>

   private lateinit var parentActivity: ActivitySceneB
  private var analyticsAPIAccessor: AnalyticsAPIAccessor = AnalyticsAPIAccessor()
   // the scroll listeners that onResume last added, so that a resume replaces them
   private var scrollListener1: RecyclerView.OnScrollListener? = null
   private var scrollListener2: RecyclerView.OnScrollListener? = null

   override fun onCreateView(
     inflater: LayoutInflater, container: ViewGroup?,
     savedInstanceState: Bundle?
   ): View? {

     // Inflate the layout for this fragment
     return inflater.inflate(R.layout.fragment_b2, container, false)
   }

   override fun onActivityCreated(savedInstanceState: Bundle?) {
     super.onActivityCreated(savedInstanceState)

     // Assumes the host is always ActivitySceneB; any other host fails this cast.
     parentActivity = activity as ActivitySceneB
     mPredictionResult = parentActivity.modelPredictionResult

     // scale text size
     val viewStringList = listOf(txt_title_b2, btn_try_again_b2, btn_next_b2)
     for (i in viewStringList.indices) {
       Helper.scaleTextViewSize(viewStringList[i])
     }

     btn_close_b2.setOnClickListener(object : View.OnClickListener {
       override fun onClick(v: View) {
         activity?.finish()
       }
     })

     btn_try_again_b2.setOnClickListener(object : View.OnClickListener {
       override fun onClick(v: View) {
         analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "SeriesDetection_TryAgain")
         activity?.onBackPressed()
       }
     })

     btn_next_b2.setOnClickListener(object : View.OnClickListener {
       override fun onClick(v: View) {

         val guideID = getModelGuideID()

         // Reports which index the user moved away from the top-ranked item, checking the kind
         // index before the series index.
         val categoryStatus = if(parentActivity.modelKindIndex != 0) {
           "category_change"
         } else if(parentActivity.modelSeriesIndex != 0){
           "series_change"
         }else{
           "no_change"
         }

         analyticsAPIAccessor.trackUserAction(EventwindowB2_Next, categoryStatus)

         // replace with b3 fragment
         val fragmentB3 = FragmentB3.newInstance(guideID)
         Helper.replaceFragment(fragmentB3, activity!!.supportFragmentManager)
       }
     })

     // show the instrument picture
     val instrumentPic: PictureResult? = parentActivity.instrumentPic
     val maxPixelSize = Helper.displayMetrics.widthPixels
     instrumentPic?.toBitmap(maxPixelSize, maxPixelSize, object : BitmapCallback {
       override fun onBitmapReady(bitmap: Bitmap?) {
         // the view is gone when the user left this screen before the picture was decoded
         if (view == null) return
         val rotatedBitmap = if(parentActivity.instrumentPicOrientation != 0){
           Helper.rotateBitmap(bitmap!!, parentActivity.instrumentPicOrientation)
         }else{
           bitmap
         }
         requireView().findViewById<ImageView>(R.id.camera_view_output).setImageBitmap(rotatedBitmap)
       }
     })

     // setup recycler view (category#1) for model kind rankings 1~3
     rv_category1.setHasFixedSize(true)
     rv_category1.layoutManager = LinearLayoutManager(rv_category1.context, RecyclerView.HORIZONTAL, false)
     rv_category1.adapter = RecyclerViewAdapterB2InstrumentCategory(parentActivity)
     rv_category1.onFlingListener = null
     val helperCategory1 = PagerSnapHelper()
     helperCategory1.attachToRecyclerView(rv_category1)

     // setup recycler view (category#2) for model series rankings 1~3
     rv_category2.setHasFixedSize(true)
     rv_category2.layoutManager = LinearLayoutManager(rv_category2.context, RecyclerView.HORIZONTAL, false)
     rv_category2.adapter = RecyclerViewAdapterB2InstrumentCategory(parentActivity)
     rv_category2.onFlingListener = null
     val helperCategory2 = PagerSnapHelper()
     helperCategory2.attachToRecyclerView(rv_category2)

     if (mPredictionResult.isNotEmpty()) {
       if(!parentActivity.modelPredictionAnimFinished){
         // Equivalent to min(size, 3): with 5 results the list starts at position 2, and with 2
         // results it starts at position 1, so the animation scrolls back through at most the top
         // three.
         val categoryCount1 = if (mPredictionResult.size <= SCROLLER_START_ITEM) mPredictionResult.size else SCROLLER_START_ITEM
         rv_category1.alpha = Helper.ALPHA_0
         rv_category1.scrollToPosition(categoryCount1 - 1)
         // The series list is sized from the first kind's children, because the animation always
         // ends on kind 0.
         val categoryCount2 = if (mPredictionResult[0].children.size <= SCROLLER_START_ITEM) mPredictionResult[0].children.size else SCROLLER_START_ITEM
         rv_category2.alpha = Helper.ALPHA_0
         rv_category2.scrollToPosition(categoryCount2 - 1)
         // Disables the buttons for the duration of the animation; animateScrollerAlpha makes the
         // matching second call that re-enables them.
         toggleButtonsEnabled()
       }else{
         // The animation already ran, so the overlay is hidden and both lists jump straight to the
         // stored selections.
         btn_rv_category.visibility = View.GONE
         rv_category1.scrollToPosition(parentActivity.modelKindIndex)
         rv_category2.scrollToPosition(parentActivity.modelSeriesIndex)
       }
     }
   }

   override fun onStart() {
     super.onStart()

     analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "SeriesDetection_open")
   }
  
   override fun onResume() {
     super.onResume()

     val linearSmoothScroller: RecyclerView.SmoothScroller =
       object : LinearSmoothScroller(rv_category1.context) {
         // Halves the deceleration phase (rounded up) relative to the scrolling time for the same
         // distance.
         override fun calculateTimeForDeceleration(dx: Int): Int {
           val defaultTimeForDeceleration = calculateTimeForScrolling(dx).toDouble()
           return ceil(defaultTimeForDeceleration / 2).toInt()
         }

         override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
           return SCROLLER_SPEED_MS
         }
       }

     scrollListener1?.let { rv_category1.removeOnScrollListener(it) }
     scrollListener1 = object : RecyclerView.OnScrollListener() {
       override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
         super.onScrolled(recyclerView, dx, dy)
         // Only the kind list passes the scroller, which is what lets it start the series list's
         // animation when it arrives.
         animateScrollerAlpha(recyclerView, linearSmoothScroller as LinearSmoothScroller)
       }
       override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
         super.onScrollStateChanged(recyclerView, newState)
         // Requiring the series list to be opaque limits this to user swipes after the whole
         // animation has finished; a new kind refreshes the series list and returns it to its
         // first item.
         if(rv_category2.alpha == Helper.ALPHA_1 && newState == RecyclerView.SCROLL_STATE_IDLE){
           parentActivity.modelKindIndex = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
           rv_category2.adapter?.notifyDataSetChanged()
           rv_category2.smoothScrollToPosition(0)
         }
       }
     }.also { rv_category1.addOnScrollListener(it) }
     scrollListener2?.let { rv_category2.removeOnScrollListener(it) }
     scrollListener2 = object : RecyclerView.OnScrollListener() {
       override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
         super.onScrolled(recyclerView, dx, dy)
         animateScrollerAlpha(recyclerView)
       }
       override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
         super.onScrollStateChanged(recyclerView, newState)
         // Once the list is opaque, each snap that comes to rest stores the visible series as the
         // selection.
         if(recyclerView.alpha == Helper.ALPHA_1 && newState == RecyclerView.SCROLL_STATE_IDLE){
           parentActivity.modelSeriesIndex = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
         }
       }
     }.also { rv_category2.addOnScrollListener(it) }

     if (mPredictionResult.isNotEmpty() && !parentActivity.modelPredictionAnimFinished) {
     // Posted so the smooth scroll begins after the pending layout has applied the
     // scrollToPosition from onActivityCreated.
     rv_category1.post {
       linearSmoothScroller.targetPosition = 0
       rv_category1.layoutManager?.startSmoothScroll(linearSmoothScroller)
     }
    }

     Log.d(Helper.LOG_TAG,"current modelKind: " + parentActivity.modelKindIndex)
     Log.d(Helper.LOG_TAG,"current modelSeries: " + parentActivity.modelSeriesIndex)
   }

   /**
    * Runs on every scroll step of either list and does nothing once that list is fully opaque.
    */
   private fun animateScrollerAlpha(recyclerView: RecyclerView, scroller: LinearSmoothScroller? = null) {
     if(recyclerView.alpha == Helper.ALPHA_1){
       return
     }
     // An offset of 0 means the list has reached its first item, which is where the intro scroll
     // ends.
     if (recyclerView.computeHorizontalScrollOffset() <= 0) {
       recyclerView.alpha = Helper.ALPHA_1
       // The same scroller object is retargeted and reused for the series list, so the two lists
       // animate one after the other rather than together.
       if(recyclerView == rv_category1){
         scroller?.targetPosition = 0
         rv_category2.layoutManager?.startSmoothScroll(scroller)
       }
       // Either list may finish last, so this check runs for both; the toggle here re-enables the
       // buttons that were disabled at setup.
       if(rv_category1.alpha == Helper.ALPHA_1 && rv_category2.alpha == Helper.ALPHA_1){
         btn_rv_category.visibility = View.GONE
         toggleButtonsEnabled()
         parentActivity.modelPredictionAnimFinished = true
       }
     } else {
       // fade in gradually while scrolling
       recyclerView.alpha = recyclerView.alpha + SCROLLER_ALPHA_ADDEND
     }
   }

   /**
    * Flips the state instead of setting it, so calls must come in pairs: disabled during the
    * animation, enabled after it.
    */
   private fun toggleButtonsEnabled() {
     btn_close_b2.isEnabled = !btn_close_b2.isEnabled
     btn_try_again_b2.isEnabled = btn_close_b2.isEnabled
     btn_next_b2.isEnabled = btn_close_b2.isEnabled

     // Disabled buttons are dimmed to Helper.ALPHA_0_4; the activity's operationInProgress mirrors
     // the disabled state.
     btn_try_again_b2.alpha = if(btn_close_b2.isEnabled) Helper.ALPHA_1 else Helper.ALPHA_0_4
     btn_next_b2.alpha = btn_try_again_b2.alpha
     parentActivity.operationInProgress = !btn_close_b2.isEnabled
   }
  
   private fun getModelGuideID(): Int {
     // Reads the currently snapped positions rather than trusting the stored indices, since the
     // lists may not have reported an idle state yet.
     parentActivity.modelKindIndex = (rv_category1.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
     parentActivity.modelSeriesIndex = (rv_category2.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

     // Stays 0 when there are no predictions or no entry in modelIDList matches.
     var retGuideID = 0

     // check if the model prediction result is not empty
     if (mPredictionResult.isNotEmpty()) {
       // get model kind
       val modelKind = mPredictionResult[parentActivity.modelKindIndex].name
       // get model series
       val modelSeries = if (mPredictionResult[parentActivity.modelKindIndex].children.isNotEmpty()
       ) {mPredictionResult[parentActivity.modelKindIndex].children[parentActivity.modelSeriesIndex].name!!} else {""}

       // get guide ID
       val foundID = modelIDList.firstOrNull{
         // Matching ignores case; when several entries match, the first one in modelIDList wins.
         it.cat1!!.toLowerCase() == modelKind!!.toLowerCase()
             && it.cat2!!.toLowerCase() == modelSeries.toLowerCase()
       }

       if(foundID != null){
         retGuideID = foundID.id
       }
     }

     Log.d(Helper.LOG_TAG, "guide ID: $retGuideID")
     return retGuideID
   }

   companion object {
     @JvmStatic
     fun newInstance() = FragmentB2()
   }
}
