/*
 * Lets the user enter an instrument model number by typing it or by camera recognition, checks it
 * against modelNumberList, and on Next asks a web API for the series name before replacing itself
 * with FragmentB6. Typed text filters the known numbers into modelNumberFilter, which the list
 * adapter reads, and only an exact match enables Next and shows the "on" check mark. Both network
 * calls run in GlobalScope, lock the controls through toggleButtonsEnabled, and switch to the main
 * thread for view work. If the series name arrives while the fragment is visible but not resumed,
 * the next fragment is parked in nextFragmentOnResume and shown by onResume.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.net.SocketTimeoutException

import jp.co.dalratix.ux.playerport.ActivityCameraView
import jp.co.dalratix.ux.playerport.ActivitySceneB
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.EventwindowB4_product
import jp.co.dalratix.ux.playerport.EventwindowB4_serial
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.modelNumberList
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.WebAPIBaseURL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FragmentB3 : androidx.fragment.app.Fragment() {
    /**
     * Picks the guide drawable named "guide_<id>": for example, 3 gives guide_3. It is set only by
     * newInstance, so any other construction leaves it at 0.
     */
    private var modelGuideID: Int = 0
    /**
     * Set when the series name comes back while the fragment is not resumed; onResume goes on to
     * it.
     */
    private var nextFragmentOnResume: FragmentB6? = null
    /**
     * Public so the list adapter can read it. Each text change replaces it with a new list, and it
     * is empty whenever the text is empty.
     */
    var modelNumberFilter: List<String> = listOf()

    private var analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_b3, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each of these five text views is passed through Helper.scaleTextViewSize.
        var controlList = listOf<TextView>(
            requireView().findViewById<TextView>(R.id.txt_title_b3),
            requireView().findViewById<TextView>(R.id.btn_next_b3),
            requireView().findViewById<TextView>(R.id.txt_model_num_b3),
            requireView().findViewById<TextView>(R.id.editText_model_num),
            requireView().findViewById<TextView>(R.id.txt_guide_description_b3)
        )
        for (c in controlList) {
            Helper.scaleTextViewSize(c)
        }

        val btnOCR = requireView().findViewById<FloatingActionButton>(R.id.btn_camera_ocr_b3)
        btnOCR.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clearing the text makes the watcher run with empty input, which empties the
                // filter and disables Next until a new number arrives.
                requireView().findViewById<EditText>(R.id.editText_model_num).setText("")
                val intent = Intent(context, ActivityCameraView::class.java)
                intent.putExtra("screenID", Helper.ScreenID.B5.name)
                analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "OCR_open")

                // Started on the activity, so the result with REQUEST_OCR_IMAGE goes to the
                // activity's onActivityResult, not this fragment's.
                activity?.startActivityForResult(intent, Helper.REQUEST_OCR_IMAGE)
            }
        })

        val btnBack = requireView().findViewById<Button>(R.id.btn_back_b3)
        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                activity?.onBackPressed()
            }
        })

        val btnNext = requireView().findViewById<Button>(R.id.btn_next_b3)
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setModelSeriesName()
            }
        })

        val rvModelNumberList = requireView().findViewById<RecyclerView>(R.id.rv_model_number_list)
        rvModelNumberList.setHasFixedSize(true)
        rvModelNumberList.layoutManager = LinearLayoutManager(rvModelNumberList.context)
        // The adapter gets this fragment so it can read modelNumberFilter.
        val rvAdapter = RecyclerViewAdapterB3ModelNumber(this)
        rvModelNumberList.adapter = rvAdapter

        val paddingScaled = Helper.getScaledWidth(Helper.PADDING_45).toInt()
        requireView().findViewById<EditText>(R.id.editText_model_num).setPadding(paddingScaled, 0, paddingScaled, 0)
        requireView().findViewById<EditText>(R.id.editText_model_num).background = Helper.createCornerRadius(Color.WHITE)

        val textWatcher: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The whole text must equal an entry. A partial match such as "AB1" against "AB12"
                // only fills the suggestion list and leaves Next disabled.
                if (modelNumberList.contains(s.toString())) {
                    updateModelNumberViews(true)
                } else {
                    updateModelNumberViews(false)
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d(Helper.LOG_TAG, "onTextChanged: [" + s + "] start:" + start + " before:" + before + " count:" + count)
                if (s != null) {
                    // Filters by case-insensitive substring. The length check makes empty text
                    // produce an empty list, which then hides the RecyclerView.
                    modelNumberFilter = modelNumberList.filter { it.contains(s, true) && s.length > 0}
                    Log.d(Helper.LOG_TAG, "filter count: " + modelNumberFilter.size)
                    // A full refresh is used because the whole list was replaced, not edited.
                    requireView().findViewById<RecyclerView>(R.id.rv_model_number_list).adapter?.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.rv_model_number_list).visibility = if (modelNumberFilter.isEmpty()) View.INVISIBLE else View.VISIBLE
                }
            }
        }

        requireView().findViewById<EditText>(R.id.editText_model_num)
            .addTextChangedListener(textWatcher)

        // Appending with += keeps any filters already set on the field. AllCaps upper-cases typed
        // and set text before the watcher compares it with the list.
        requireView().findViewById<EditText>(R.id.editText_model_num).filters += InputFilter.AllCaps()

        requireView().findViewById<EditText>(R.id.editText_model_num).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // event is null for IME actions, so either an Enter key or a DONE action closes
                // the keyboard and hides the suggestions. Returning false still lets the default
                // handling run.
                if ((event?.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    requireView().findViewById<EditText>(R.id.editText_model_num).clearFocus()
                    Helper.hideKeyboard(activity)
                    requireView().findViewById<RecyclerView>(R.id.rv_model_number_list).visibility = View.INVISIBLE
                }
                return false
            }
        })

        // Starts with Next disabled and the "off" check mark showing, matching the empty field.
        updateModelNumberViews(false)

        // Stays hidden until toggleButtonsEnabled shows it during a request.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

        val baseName: String = "guide_$modelGuideID"
        // getIdentifier returns 0 when no drawable has that name.
        val resourceId: Int = resources.getIdentifier(baseName, "drawable", context?.packageName)

        val displayWidth: Int = Helper.displayMetrics.widthPixels

        // The display width is passed as both target sizes so the bitmap is sampled for a square
        // of that width.
        requireView().findViewById<ImageView>(R.id.img_instrument_guide).setImageBitmap(
            Helper.decodeSampledBitmapFromResource(
                resources,
                resourceId,
                displayWidth,
                displayWidth // same sized square for scaling
            )
        )
    }

    override fun onStart() {

        super.onStart()
        // Runs on every start, including the return from the camera activity, so each return is
        // tracked again.
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "EnterModel_open")

        // rv model list hidden initially
        requireView().findViewById<RecyclerView>(R.id.rv_model_number_list).visibility = View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()
        // The field is cleared before the replace so a later resume cannot replace the screen a
        // second time.
        nextFragmentOnResume?.let {
            nextFragmentOnResume = null
            Helper.replaceFragment(it, requireActivity().supportFragmentManager)
        }
    }

    // public interface

    companion object {
        @JvmStatic
        fun newInstance(modelGuideID: Int): FragmentB3 {
            val fragment = FragmentB3()
            fragment.modelGuideID = modelGuideID
            return fragment
        }
    }

    /**
     * Dims and disables Next together, so its look always matches whether it can be pressed.
     */
    private fun updateNextButton(allowed: Boolean) {
        requireView().findViewById<Button>(R.id.btn_next_b3).alpha = if (allowed) Helper.ALPHA_1 else Helper.ALPHA_0_4
        requireView().findViewById<Button>(R.id.btn_next_b3).isEnabled = allowed
    }

    /**
     * Exactly one of the two check-mark images is visible, chosen by the same flag that drives
     * Next.
     */
    private fun updateModelNumberViews(enabled: Boolean = false) {

        updateNextButton(enabled)

        requireView().findViewById<ImageView>(R.id.img_check_mark_b3_off).visibility = if (enabled) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.img_check_mark_b3_on).visibility = if (enabled) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Flips the lock state. The back button's current enabled state decides the state of every
     * other control. For example, if back was enabled, then back, OCR, the text field and Next
     * become disabled, the progress bar shows, and the activity's operationInProgress becomes
     * true. The host must be an ActivitySceneB, or the final cast throws.
     */
    fun toggleButtonsEnabled() {
        requireView().findViewById<Button>(R.id.btn_back_b3).isEnabled = !requireView().findViewById<Button>(
            R.id.btn_back_b3
        ).isEnabled
        requireView().findViewById<FloatingActionButton>(R.id.btn_camera_ocr_b3).isEnabled = requireView().findViewById<Button>(
            R.id.btn_back_b3
        ).isEnabled
        requireView().findViewById<EditText>(R.id.editText_model_num).isEnabled = requireView().findViewById<Button>(
            R.id.btn_back_b3
        ).isEnabled
        updateNextButton(requireView().findViewById<Button>(R.id.btn_back_b3).isEnabled)
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
            if (requireView().findViewById<Button>(R.id.btn_back_b3).isEnabled) View.INVISIBLE else View.VISIBLE
        (activity as ActivitySceneB).operationInProgress = !requireView().findViewById<Button>(R.id.btn_back_b3).isEnabled
    }

    /**
     * Locks the controls, sends the entered number as "hinban", and moves to FragmentB6 with
     * whatever series name is obtained.
     */
    private fun setModelSeriesName() {
        toggleButtonsEnabled()

        val modelNumber = requireView().findViewById<EditText>(R.id.editText_model_num).text.toString()
        val httpParams = hashMapOf<String, String>("hinban" to modelNumber)
        // Kept if the request throws, fails, has no body or has a null series_name. Navigation
        // still happens with this default.
        var seriesName = Helper.DEFAULT_SERIES_NAME
        // GlobalScope is not tied to the fragment's lifecycle, so the coroutine can outlive the
        // view. That is why the main-thread block checks activity, visibility and resumed state.
        GlobalScope.launch {
            val modelNumberNameRequest = APIRequestFactory.webAPI(WebAPIBaseURL.OCR)
                .convertModelNumberToNameAsync(httpParams)
            // Any exception from await is only logged, and seriesName keeps its default.
            try {
                val modelNumberNameResponse = modelNumberNameRequest.await()

                if (modelNumberNameResponse.isSuccessful) {
                    val modelNameModel = modelNumberNameResponse.body()
                    if (modelNameModel != null) {
                        seriesName = modelNameModel.series_name ?: Helper.DEFAULT_SERIES_NAME
                    }
                } else {
                    Log.d(Helper.LOG_TAG, "${modelNumberNameResponse.errorBody()}")
                }
            } catch (e: Exception) {
                Log.d(Helper.LOG_TAG, "${e.toString()}")
            }

            // UI work must run on the main thread. The progress flag is cleared even when the
            // fragment is no longer visible, unless it has left its activity.
            launch(context = Dispatchers.Main) {
                // Stops here once the fragment is detached from its activity.
                val activity = activity ?: return@launch
                (activity as ActivitySceneB).operationInProgress = false
                // When the fragment is not visible, the result is dropped and nothing is parked
                // for onResume.
                if (isVisible()) {
                    val fragment = FragmentB6.newInstance(seriesName, modelNumber)
                    // A screen in the background can't change fragments; it goes on when it resumes.
                    if (!isResumed) {
                        nextFragmentOnResume = fragment
                        return@launch
                    }
                    val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
                    Helper.replaceFragment(fragment, fragmentManager)
                }
            }
        }
    }

    /**
     * Locks the controls, posts the base64 image for recognition, then fills the text field with
     * the recognised hinban. Errors are shown in an alert.
     */
    fun predictModelNumber(base64String: String) {
        toggleButtonsEnabled()

        val httpParams: HashMap<String, String> = hashMapOf<String, String>("image" to base64String)
        // These are written on the background coroutine and read in the main-thread block, which
        // is launched only after the writes finish.
        var modelNumber: String? = null
        var errorMessage: Helper.ErrorMessage? = null
        GlobalScope.launch {
            val modelNumberRequest = APIRequestFactory.webAPI(WebAPIBaseURL.OCR)
                .predictModelNumberAsync(httpParams)
            try {
                val modelNumberResponse = modelNumberRequest.await()
                if (modelNumberResponse.isSuccessful) {

                    val modelNumberModel = modelNumberResponse.body()
                    if (modelNumberModel != null) {
                        // Null hinban or seiban values are tracked as empty strings.
                        analyticsAPIAccessor.trackUserAction(EventwindowB4_product, modelNumberModel.hinban ?: "")
                        analyticsAPIAccessor.trackUserAction(EventwindowB4_serial, modelNumberModel.seiban ?: "")
                        modelNumber = modelNumberModel.hinban
                        // A recognised number counts as OCR_success only when it exactly equals an
                        // entry in the known list.
                        if (modelNumberList.contains(modelNumber)) {
                            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "OCR_success")
                        } else {
                            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "OCR_error")
                        }
                    }
                } else {
                    Log.d(Helper.LOG_TAG, "${modelNumberResponse.errorBody()}")
                    errorMessage = Helper.ErrorMessage.UNEXPECTED
                }
            } catch (e: Exception) {
                Log.d(Helper.LOG_TAG, e.toString())
                // A timeout gets its own message, and every other failure is treated as
                // unexpected.
                errorMessage = if (e is SocketTimeoutException) Helper.ErrorMessage.REQUEST_TIMEOUT else Helper.ErrorMessage.UNEXPECTED
            }

            launch(context = Dispatchers.Main) {
                // If the fragment is not visible, nothing runs: the controls stay locked and the
                // text is not set.
                if (isVisible()) {
                    // Even after an alert, the code below still runs, unlocking the controls and
                    // clearing the field because modelNumber is null.
                    if (errorMessage != null) {
                        // show system error
                        Helper.showErrorAlert(requireActivity(), errorMessage!!)
                    }

                    // Unlocks the controls, which enables Next regardless of the match. The
                    // setText below lets the watcher decide Next again.
                    toggleButtonsEnabled()
                    requireView().findViewById<EditText>(R.id.editText_model_num).clearFocus()
                    // This fires the text watcher, which sets Next and the check mark for an exact
                    // match and may show the suggestion list.
                    requireView().findViewById<EditText>(R.id.editText_model_num).setText(modelNumber ?: "")
                    // Hides the suggestions that the watcher may have just made visible.
                    requireView().findViewById<RecyclerView>(R.id.rv_model_number_list).visibility = View.INVISIBLE
                }
            }
        }
    }
}
