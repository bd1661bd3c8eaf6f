package jp.co.dalratix.ux.playerport.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult

import java.net.SocketTimeoutException

import jp.co.dalratix.ux.playerport.ActivitySceneB
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.Helper.ErrorMessage
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.guitarModelList
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.ModelPredictionInfo
import jp.co.dalratix.ux.playerport.service.WebAPIBaseURL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Capture screen: shows the camera, sends a square snapshot for prediction, then hands the sorted
 * result to FragmentB2 through the parent activity.
 */
class FragmentB1 : Fragment() {

  internal lateinit var parentActivity    : ActivitySceneB
  /**
   * Set when the prediction call returns while the fragment is not resumed; onResume consumes it
   * so the scan finishes exactly once.
   */
  internal var finishImageScanOnResume    : Boolean               = false
  /**
   * Written by the background coroutine and read on the main thread in finishImageScan; null means
   * no alert is shown.
   */
  internal var imageScanError             : ErrorMessage?         = null

  private lateinit var camera             : CameraView
  private var cameraOrientation           : Int                   = 0
  private var scanAnim                    : ObjectAnimator?       = null

  private val analyticsAPIAccessor        : AnalyticsAPIAccessor  = AnalyticsAPIAccessor()

// ------------------------------------------------------------------------------------
// standard lifecycle methods
// ------------------------------------------------------------------------------------

  /**
   * Create the view and its sub-views
   *
   * @param inflater             LayoutInflater
   * @param container            ViewGroup?
   * @param savedInstanceState   Bundle?
   * @return                     View?
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_b1, container, false)
  }

  /**
   * Once full control is available, adjust the layout a little and add listeners
   *
   * @param savedInstanceState    Bundle?
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    // The cast below throws if this fragment is hosted by any activity other than ActivitySceneB.
    super.onActivityCreated(savedInstanceState)

    // keep a reference to the parent Activity
    parentActivity = activity as ActivitySceneB

    // scale up certain text elements
    for (v in listOf(
      requireView().findViewById<TextView>(R.id.txt_title_b1),
      requireView().findViewById<TextView>(R.id.txt_tap_b1),
      requireView().findViewById<TextView>(R.id.txt_camera_guide)))
    {
      Helper.scaleTextViewSize(v)
    }


    // set up "Close" button (X)
    requireView().findViewById<Button>(R.id.btn_close_b1).setOnClickListener {
      // Both removals strip listeners before cancelling, so no animation callback chains into new
      // work after finish().
      removeCameraGuide()
      removeScanAnim()
      // clear all future actions and views using finish()
      activity?.finish()
    }

    // set up camera shutter button click handler
    requireView().findViewById<FloatingActionButton>(R.id.btn_camera_shutter_b1).setOnClickListener {
      takePicture()
    }

    // disable the shutter button until the camera view is ready for capture
    requireView().findViewById<FloatingActionButton>(R.id.btn_camera_shutter_b1).isEnabled = false

    // set the bg image of the camera guide
    requireView().findViewById<ConstraintLayout>(R.id.camera_guide).background =
      Helper.createCornerRadius(Color.BLACK, radii = null)

    // listen for events from the camera view
    camera = requireView().findViewById(R.id.camera_view)

    // start up a lifecycle owner to track the camera and correctly start it when 
    // it (the owner, i.e. the view) becomes visible and to stop it when it gets 
    // hidden again
    camera.setLifecycleOwner(viewLifecycleOwner)

    camera.addCameraListener(object : CameraListener() {

      override fun onCameraOpened(options: CameraOptions) {
        this@FragmentB1.cameraOpened()
      }

      override fun onPictureTaken(result: PictureResult) {
        this@FragmentB1.pictureTaken(result)
      }

      override fun onAutoFocusStart(point: PointF) {
        // Any focus tap means the user has started aiming, so the guide is dismissed at once.
        this@FragmentB1.removeCameraGuide()
      }

      override fun onCameraError(exception: CameraException) {
        Log.d (Helper.LOG_TAG, exception.toString())
      }

      override fun onOrientationChanged(orientation: Int) {

        // convert the sensor rotation level to compensate (90 and 270 are swapped)
        var compensatedRotation: Int
        // Only 90 and 270 are swapped; 0 and 180 pass through unchanged, e.g. 90 becomes 270.
        when (orientation) {
          90 -> {
            compensatedRotation = 270
          }
          270 -> {
            compensatedRotation = 90
          }
          else -> {
            compensatedRotation = orientation
          }
        }

        // convert to an appropriate level for use by the Helper.rotateBitmap()
        // method
        this@FragmentB1.cameraOrientation = compensatedRotation
      }
    }) 
  }

  /**
   * Track open event for Product Search
   *
   */
  override fun onStart() {
    super.onStart()

    // Runs on every onStart, so returning to this screen from the background counts as another
    // open.
    analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "ProductSearch_open")
  }

  /**
   * Finish an image scan that completed while the Fragment was not resumed
   *
   */
  override fun onResume() {
    super.onResume()

    // The flag is cleared before finishing, so a later resume cannot replace the fragment a second
    // time.
    if (finishImageScanOnResume) {
      finishImageScanOnResume = false
      finishImageScan()
    }
  }

// ------------------------------------------------------------------------------------
// event handlers
// ------------------------------------------------------------------------------------

  /**
   * Camera shutter button click handler. Take a picture.
   *
   */
  private fun takePicture() {
    // save the phone's rotation level for "onPictureTaken()"
    parentActivity.instrumentPicOrientation = cameraOrientation

    // hide the camera guide, in case it is currently visible
    removeCameraGuide()

    // take a snapshot picture
    camera.takePictureSnapshot()
  }

  /**
   * Camera view open handler. Show the camera guide, then fade it out.
   *
   */
  private fun cameraOpened() {
    // While a request is in flight, a reopened camera must not re-enable the shutter or replay the
    // guide; updateViews() here is also what first enables the shutter.
    if (!parentActivity.operationInProgress) {      
      updateViews()
      // show the camera guide for a moment, then fade out
      val guideAnimator = requireView().findViewById<ConstraintLayout>(R.id.camera_guide).animate()
      guideAnimator.setDuration(Helper.DURATION_1_SEC)
      // Fades in to 70% over 1 s, then the end listener fades it to 0 over 3 s.
      guideAnimator.alpha(Helper.ALPHA_0_7)
      guideAnimator.setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          if (requireView().findViewById<ConstraintLayout>(R.id.camera_guide) != null) {
            // Skips the fade-out when the guide is already fully transparent.
            if (requireView().findViewById<ConstraintLayout>(R.id.camera_guide).alpha != Helper.ALPHA_0) {
              val fadeOutAnimator = requireView().findViewById<ConstraintLayout>(R.id.camera_guide).animate()
              fadeOutAnimator.setDuration(Helper.DURATION_3_SEC)
              fadeOutAnimator.alpha(Helper.ALPHA_0)
              fadeOutAnimator.start()
            }
          }
        }
      })
      guideAnimator.start()
    }
  }

  /**
   * Picture taken handler.
   * A picture was taken, process it and send the result to the web API for analysis
   *
   * @param result    PictureResult (available in onPictureTaken handler)
   */
  private fun pictureTaken(result: PictureResult) {
    // make a camera shutter sound
    Helper.playCameraShutterSound(requireActivity())

    // proceed only if there is a network connection
    if (!Helper.isConnectedToNetwork(requireActivity())) {
      Helper.showErrorAlert (requireActivity(), ErrorMessage.NETWORK_CONNECTION)
      return
    }

    // update the views, while hiding the progressBar
    updateViews(false)

    // save the result for availability until processing is complete
    parentActivity.instrumentPic = result

    // and set up a deferred coroutine to send the result for processing...
    val screenWidth = Helper.displayMetrics.widthPixels
    // Both limits equal the screen width, so the bitmap fits within a square of that size, e.g.
    // 1080x1080 at most.
    result.toBitmap(screenWidth, screenWidth, object : BitmapCallback {

      override fun onBitmapReady(bm: Bitmap?) {
        // the view is gone when the user left this screen before the picture was decoded
        if (view == null) return
        var squareBitmap = bm

        // rotate the image to portrait mode, if necessary
        if (parentActivity.instrumentPicOrientation != 0) {
          // Uses the orientation stored at shutter time, not the current one, so turning the phone
          // after capture does not change the rotation.
          squareBitmap = Helper.rotateBitmap(squareBitmap!!, parentActivity.instrumentPicOrientation)
        }

        // apply the square portion of the rotated image to camera_output
        requireView().findViewById<ImageView>(R.id.camera_output).setImageBitmap(squareBitmap)

        // start the scanning animation
        startScanAnimation()

        // don't allow re-entry to process again while awaiting async call to complete
        parentActivity.operationInProgress = true

        // drop an earlier scan's result, so a failed scan shows no result rather than that one
        parentActivity.modelPredictionResult.clear()

        // serialize the image for transmission
        val base64Image = Helper.convertImageToBase64String(squareBitmap!!)
        // The request body is a single "image" field holding the Base64 text.
        val hashMap = hashMapOf("image" to base64Image)

        // web API code
        GlobalScope.launch {
          // send the serialized image data for prediction
          val result = APIRequestFactory.webAPI(WebAPIBaseURL.DL).predictModelAsync(hashMap)

          // assign no error message ahead of processing
          imageScanError = null

          try {

            // await the result of the async call
            val resp = result.await()

            // A successful response with a null body sets no error and leaves
            // modelPredictionResult empty.
            if (resp.isSuccessful) {

              // success, get the body of the response
              val predictionInfo = resp.body()

              if (predictionInfo != null) {
                // process it
                sortPredictionResult(predictionInfo.result)
              }

            } else {

              // log the error and assign an error message
              Log.d (Helper.LOG_TAG, resp.errorBody().toString())
              imageScanError = ErrorMessage.UNEXPECTED
            }

          } catch (e: Exception) {

            Log.d (Helper.LOG_TAG, e.toString())
            // Only timeouts get their own message; every other failure, including parse errors,
            // maps to UNEXPECTED.
            imageScanError = if (e is SocketTimeoutException)
              ErrorMessage.REQUEST_TIMEOUT
            else
              ErrorMessage.UNEXPECTED
          }

          // on the main UI thread, finish the image scan
          launch (Dispatchers.Main) {
            // only allow the Activity to continue if the Fragment has been resumed, otherwise set a flag
            if (isResumed) {
              // Replacing fragments is done only while resumed; otherwise onResume does it via the
              // flag.
              finishImageScan()
            } else {
              finishImageScanOnResume = true
            }
          }
        }
      }
    })
  }

  /**
   * Update the views and show/hide certain widgets, hiding the progressBar
   *
   * @param enable               Boolean (indicates whether to show) 
   */
  private fun updateViews(enable: Boolean = true) {

    if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null) {
      // hide the progress spinner
      requireView().findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.GONE)
    }

    // capture shouldn't be allowed while processing
    requireView().findViewById<CameraView>(R.id.camera_view).setVisibility(if (enable) View.VISIBLE else View.INVISIBLE)
    // Controls are dimmed to 40% while processing instead of being hidden.
    val cameraOpacity: Float = if (enable) Helper.ALPHA_1 else Helper.ALPHA_0_4

    // toggle between the grid and image, ready for capture
    val cameraOutput = requireView().findViewById<ImageView>(R.id.camera_output)
    cameraOutput.setVisibility(if (enable) View.INVISIBLE else View.VISIBLE)
    val cameraOutputGrid = requireView().findViewById<ImageView>(R.id.camera_output_grid)
    // Grid always mirrors the captured image: both hidden while capturing, both shown while
    // processing.
    cameraOutputGrid.setVisibility(cameraOutput.getVisibility())

    // if we allow capture, close action should also be enabled
    requireView().findViewById<Button>(R.id.btn_close_b1).isEnabled = enable

    // and even though this could be hidden beneath the processing animation, disable both
    // the "tap to capture" text and image along with the shutter button
    requireView().findViewById<FloatingActionButton>(R.id.btn_camera_shutter_b1).alpha = cameraOpacity
    requireView().findViewById<FloatingActionButton>(R.id.btn_camera_shutter_b1).isEnabled = enable
    requireView().findViewById<ImageView>(R.id.img_camera_shutter).alpha = cameraOpacity
    requireView().findViewById<TextView>(R.id.txt_tap_b1).alpha = cameraOpacity
  }

// ------------------------------------------------------------------------------------
// animation utilities
// ------------------------------------------------------------------------------------

  /**
   * Start a "laser" animation.
   *
   */
  internal fun startScanAnimation() {
    // start the y (down) animation of the scanBarY
    // it is not visible, yet
    scanY()
  }

  /**
   * Start a "laser" animation in the Y direction, then X.
   *
   */
  private fun scanY() {
    val camBottom = requireView().findViewById<CameraView>(R.id.camera_view).bottom.toFloat()
    // Stops the bar with its bottom edge on the camera's bottom, e.g. bottom 1200 and height 8
    // give y = 1192.
    val animTo = camBottom - requireView().findViewById<View>(R.id.scanBarY).height

    val animator = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.scanBarY), "y", animTo)
    animator.interpolator = LinearInterpolator()
    animator.duration = Helper.DURATION_1_SEC

    animator.addListener(object : Animator.AnimatorListener {

      override fun onAnimationStart(anim: Animator) {
        requireView().findViewById<View>(R.id.scanBarY).visibility = View.VISIBLE
      }
      override fun onAnimationEnd(anim: Animator) {
        if (view?.findViewById<View>(R.id.scanBarY) == null) {
          return
        }
        requireView().findViewById<View>(R.id.scanBarY).visibility = View.INVISIBLE
        // Returns the bar to the camera's top so the next Y pass starts from there.
        requireView().findViewById<View>(R.id.scanBarY).y = requireView().findViewById<CameraView>(R.id.camera_view).y

        // now scan X
        scanX()
      }
      override fun onAnimationCancel(anim: Animator) {}        
      override fun onAnimationRepeat(anim: Animator) {}        
    })
    animator.start()
    // Holds only the animator currently running, so removeScanAnim always targets the live pass.
    scanAnim = animator
  }

  /**
   * Start the X scan, then Y again...and so on.
   *
   */
  private fun scanX() {
    // The X pass sweeps leftward to x = 0; the first pass starts from the bar's layout position.
    val animTo = 0

    val animator = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.scanBarX), "x", animTo.toFloat())
    animator.interpolator = LinearInterpolator()
    animator.duration = Helper.DURATION_1_SEC

    animator.addListener(object : Animator.AnimatorListener {

      override fun onAnimationStart(anim: Animator) {
        requireView().findViewById<View>(R.id.scanBarX).visibility = View.VISIBLE
      }
      override fun onAnimationEnd(anim: Animator) {
        if (view?.findViewById<View>(R.id.scanBarX) == null) {
          return
        }
        requireView().findViewById<View>(R.id.scanBarX).visibility = View.INVISIBLE
        val scanBarX = requireView().findViewById<View>(R.id.scanBarX)
        // Parks the bar against the camera's right edge for the next X pass.
        scanBarX.x = (requireView().findViewById<View>(R.id.camera_view).right - scanBarX.width).toFloat()

        // now scan Y again
        scanY()
      }
      override fun onAnimationCancel(anim: Animator) {}        
      override fun onAnimationRepeat(anim: Animator) {}        
    })
    animator.start()
    // Replaces the finished Y animator, keeping a single live reference.
    scanAnim = animator
  }

// ------------------------------------------------------------------------------------
// utilities
// ------------------------------------------------------------------------------------

  /**
   * Clean up after processing the image. Check for errors and display the alert.
   *
   */
  internal fun finishImageScan() {
    // display the alert if there is an error
    var errorMessage = imageScanError
    // The alert is shown, but the flow still moves on to FragmentB2.
    if (errorMessage != null) {
      Helper.showErrorAlert (requireActivity(), errorMessage)
    }

    // cancel the scan animations, if running
    removeScanAnim()

    // completely reset the indexes
    parentActivity.modelKindIndex = 0
    // Both indexes restart at 0 so the next screen opens on the top-ranked kind and series.
    parentActivity.modelSeriesIndex = 0

    // enable re-entry
    parentActivity.operationInProgress = false

    // make sure the model prediction animation does the right thing for the next displayed fragment
    parentActivity.modelPredictionAnimFinished = false

    // swap fragments
    var nextFragment = FragmentB2.newInstance()
    Helper.replaceFragment(nextFragment, activity!!.supportFragmentManager)
  }

  /**
   * Sort the 2-level model/series data returned by the web API.
   * Eliminate Kind or children with a percent of 0, and sort by percent, descending.
   * The result is stored in the parent Activity's modelPredictionResult.
   *
   * @param   predResult      ModelPredictionInfo
   */
  internal fun sortPredictionResult(predResult: ModelPredictionInfo) {
    // The list is cleared and refilled in place, so holders of this same list see the new data.
    val resultList = parentActivity.modelPredictionResult
    resultList.clear()

    // prediction result comes back with three levels below the root...
    // rearrange the data to be Kind-Series
    for (modelSet in predResult.children) {

      for (kindSet in modelSet.children) {

        var kindModel = kindSet.name
        var kindPercent = kindSet.percent

        // only process expected data
        if (!guitarModelList.contains(kindModel)) {
          continue
        }

        // also don't add kinds with a probability score of 0
        if (kindPercent == 0.0) {
          continue
        }

        // collect the series data of this kind
        val modelPredictionList = ArrayList<ModelPredictionInfo>()

        for (seriesSet in kindSet.children) {

          val seriesModel = seriesSet.name
          val seriesPercent = seriesSet.percent

          // only process expected data
          if (seriesModel.length == 0) {
            // A series with an empty name is skipped.
            continue
          }

          // also don't add series with a probability score of 0
          if (seriesPercent == 0.0) {
            continue
          }

          // append the modified series model data
          modelPredictionList.add (ModelPredictionInfo(seriesModel, seriesPercent, listOf()))
        }

        // sort descending
        if (modelPredictionList.size > 1) {
          // sortByDescending is stable, so equal scores keep the API's order.
          modelPredictionList.sortByDescending { it.percent }
        }

        // append the modified kind model data
        resultList.add (ModelPredictionInfo(kindModel, kindPercent, modelPredictionList))
      }
    }

    // sort descending
    if (resultList.size > 1) {
      resultList.sortByDescending { it.percent }
    }

    // log data for sanity check
    for (o in resultList) {
      Log.d (Helper.LOG_TAG, "Kind: [" + o.name + "][" + o.percent + "]")

      for (p in o.children) {
        Log.d (Helper.LOG_TAG, "---Series: [" + p.name + "][" + p.percent + "]")
      }
    }
  }

  /**
   * Remove the camera guide
   *
   */
  private fun removeCameraGuide() {
    // first, remove the camera guide
    if (requireView().findViewById<ConstraintLayout>(R.id.camera_guide) != null) {
      // The listener is cleared first because cancel() still fires onAnimationEnd, which would
      // start the 3 s fade-out.
      requireView().findViewById<ConstraintLayout>(R.id.camera_guide).animate().setListener(null)
      requireView().findViewById<ConstraintLayout>(R.id.camera_guide).animate().cancel()
      requireView().findViewById<ConstraintLayout>(R.id.camera_guide).visibility = View.GONE
    }
  }

  /**
   * Remove scan laser animation
   *
   */
  private fun removeScanAnim() {
    // cancel the scan animations, if running
    if (scanAnim != null) {
      // Listeners are removed first since cancel() fires onAnimationEnd, which would start the
      // next Y or X pass.
      scanAnim!!.removeAllListeners()
      scanAnim!!.cancel()
    }
  }

  /**
   * Remove guide and scanner animation
   *
   */
  fun removeAnim() {
    // Public entry for the host to stop both animations, e.g. before leaving this screen.
    removeCameraGuide()
    removeScanAnim()
  }

// ------------------------------------------------------------------------------------
// factory
// ------------------------------------------------------------------------------------

  companion object {

    @JvmStatic fun newInstance(): FragmentB1 {
      return FragmentB1()
    }
  }

}
