/*
 * Runs a screen where the user types a suggestion and sends it, together with the model number of
 * the instrument shown on the top view. onActivityCreated does all view setup once. A text watcher
 * keeps the send button enabled only for non-blank input and updates a character counter.
 * sendSuggestion checks a one-minute throttle held in the shared lastSuggestionSendTime, then
 * checks the network and sets the activity's operationInProgress lock. It then awaits the request
 * in a main-thread coroutine. Success records the send time and passes FragmentK3.newInstance() to
 * Helper.replaceFragment; failure shows an error alert.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.net.SocketTimeoutException

import jp.co.dalratix.ux.playerport.ActivitySceneC
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.WebAPIBaseURL
import jp.co.dalratix.ux.playerport.service.lastSuggestionSendTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Divisor that turns elapsed milliseconds into whole seconds; integer division truncates.
 */
private const val MILLISECONDS_IN_SECOND = 1000
/**
 * Minimum number of whole seconds that must pass after a successful send before another request is
 * made.
 */
private const val ONE_MINUTE = 60

class FragmentK2 : Fragment() {

    /**
     * Used only in onStart to log the page-view event.
     */
    private val analyticsAPIAccessor = AnalyticsAPIAccessor()
    /**
     * Set when a sent suggestion comes back while the fragment is not resumed; onResume shows the
     * sent screen then.
     */
    private var showSuggestionSentViewOnResume = false

    companion object {

        @JvmStatic
        fun newInstance() =
            FragmentK2()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_k2, container, false)
    }

    /**
     * All view lookups use requireView(), which is safe here because onCreateView has already
     * inflated the layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Font Size
        for(textView in listOf<TextView>(

            requireView().findViewById(R.id.txt_title_k2),
            requireView().findViewById(R.id.txt_suggest_detail_1),
            requireView().findViewById(R.id.txt_suggest_detail_2),
            requireView().findViewById<EditText>(R.id.editText_suggestion),
            requireView().findViewById(R.id.txt_suggestion_char_counter),
            requireView().findViewById<Button>(R.id.btn_send_suggestion))) {

            Helper.scaleTextViewSize(textView)
        }

        // Padding
        requireView().findViewById<EditText>(R.id.editText_suggestion).setPadding(
            Helper.getScaledWidth(Helper.PADDING_8).toInt(),
            Helper.getScaledWidth(Helper.PADDING_8).toInt(),
            Helper.getScaledWidth(Helper.PADDING_8).toInt(),
            Helper.getScaledWidth(Helper.PADDING_8).toInt())

        // Input settings
        requireView().findViewById<EditText>(R.id.editText_suggestion).background = Helper.createCornerRadius(Color.WHITE, 0f, null)
        // Together with the raw input type below, this makes the keyboard offer a Done action; the
        // listener at onEditorAction reacts to it.
        requireView().findViewById<EditText>(R.id.editText_suggestion).imeOptions = EditorInfo.IME_ACTION_DONE
        requireView().findViewById<EditText>(R.id.editText_suggestion).setRawInputType(InputType.TYPE_CLASS_TEXT)

        // Starts disabled and dimmed because the field starts empty; only onTextChanged or
        // toggleButtonsEnabled enable it again.
        requireView().findViewById<Button>(R.id.btn_send_suggestion).isEnabled = false
        requireView().findViewById<Button>(R.id.btn_send_suggestion).alpha = Helper.ALPHA_0_4

        requireView().findViewById<EditText>(R.id.editText_suggestion).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // Counts every character, including spaces, so "  a" shows 3. The send rule
                    // below uses trimmed text instead.
                    requireView().findViewById<TextView>(R.id.txt_suggestion_char_counter).text = resources.getString(R.string.txt_suggestion_char_counter, it.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val inputString = s.toString()
                // Whitespace-only input such as "   " counts as empty, so the button stays
                // disabled.
                if (inputString.trim().isEmpty()) {
                    requireView().findViewById<Button>(R.id.btn_send_suggestion).isEnabled = false
                    requireView().findViewById<Button>(R.id.btn_send_suggestion).alpha = Helper.ALPHA_0_4
                } else {
                    requireView().findViewById<Button>(R.id.btn_send_suggestion).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_send_suggestion).alpha = Helper.ALPHA_1
                }
            }

        })

        requireView().findViewById<EditText>(R.id.editText_suggestion).setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Enter, Next and Done all drop focus and hide the keyboard. Returning false
                // leaves the event unconsumed, so default editor handling still runs.
                if (((event != null) && (event.keyCode == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    requireView().findViewById<EditText>(R.id.editText_suggestion).clearFocus()
                    Helper.hideKeyboard(activity)
                }
                return false
            }
        })

        // Sets the counter to 0 at start, because afterTextChanged only fires on later edits.
        requireView().findViewById<TextView>(R.id.txt_suggestion_char_counter).text = resources.getString(R.string.txt_suggestion_char_counter, 0)
        requireView().findViewById<ConstraintLayout>(R.id.inner_view).background = Helper.createCornerRadius(ContextCompat.getColor(requireActivity(), R.color.gray3), Helper.CORNER_RADIUS_12, null)
        requireView().findViewById<Button>(R.id.btn_send_suggestion).background = Helper.createCornerRadius(ContextCompat.getColor(requireActivity(), R.color.ppGreen), 0f, null)
        requireView().findViewById<Button>(R.id.btn_close_k2).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Closing goes through the activity's back handling rather than removing the
                // fragment directly.
                activity?.onBackPressed()
            }
        })

        requireView().findViewById<Button>(R.id.btn_send_suggestion).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                sendSuggestion()
            }
        })

    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so coming back from the background logs the page view again.
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Suggestion_open")
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before use so the sent screen is shown only once per pending result.
        if (showSuggestionSentViewOnResume) {
            showSuggestionSentViewOnResume = false
            showSuggestionSentView()
        }
    }

    private fun sendSuggestion() {

        // Within a minute of the last successful send, no request is made; the user is taken
        // straight to the sent screen.
        if (!isValidSendTimeInterval()) {

            showSuggestionSentView()
            return
        }

        // First toggle: disables both buttons and shows the progress bar. Every path below must
        // toggle once more to restore them.
        toggleButtonsEnabled()

        // ネットワーク接続が存在するかを取得
        if (!Helper.isConnectedToNetwork(requireActivity())) {

            // エラーメッセージを表示
            Helper.showErrorAlert(
                requireActivity(),
                Helper.ErrorMessage.NETWORK_CONNECTION
            )

            // Restores the buttons, since no request will run.
            toggleButtonsEnabled()

            return
        }

        // 操作ロック
        (requireActivity() as ActivitySceneC).operationInProgress = true

        // リクエストの生成
        val questionStr = (requireView().findViewById<EditText>(R.id.editText_suggestion).text ?: "").toString()
        // first throws NoSuchElementException if no instrument has the top-view id.
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }

        val hashMap = hashMapOf<String, String>(
            "model_name" to instrument.modelNumber,
            "question" to questionStr)

        // Runs on the main thread; await suspends without blocking it, so views can be touched
        // directly after the response.
        GlobalScope.launch(Dispatchers.Main) {

            val deferred =
                APIRequestFactory.webAPI(WebAPIBaseURL.QBOX).sendSuggestionAsync(hashMap)

            var errorMessage: Helper.ErrorMessage? = null

            try {
                // The outer catch handles failures from the request itself, such as a timeout
                // while awaiting. The inner catch covers handling the response.
                val response = deferred.await()

                try {

                    if (response.isSuccessful) {

                        // Recorded only on success, so failed attempts never start the one-minute
                        // throttle. elapsedRealtime is unaffected by wall-clock changes.
                        lastSuggestionSendTime = SystemClock.elapsedRealtime()

                        showSuggestionSentView()

                    } else {

                        Log.d(Helper.LOG_TAG, "${response.errorBody()}")
                        // The error body is only logged; the user sees the generic
                        // unexpected-error message.
                        errorMessage = Helper.ErrorMessage.UNEXPECTED
                    }

                } catch (e: Exception) {

                    Log.d(Helper.LOG_TAG, e.toString())
                    errorMessage = Helper.ErrorMessage.UNEXPECTED

                    // A timeout replaces the generic message with the timeout message.
                    if (e is SocketTimeoutException) {

                        errorMessage = Helper.ErrorMessage.REQUEST_TIMEOUT
                    }
                }

            } catch (e: Exception) {

                Log.d(Helper.LOG_TAG, e.toString())
                errorMessage = Helper.ErrorMessage.UNEXPECTED

                if (e is SocketTimeoutException) {

                    errorMessage = Helper.ErrorMessage.REQUEST_TIMEOUT
                }
            }

            // the view is gone when the user left this screen during the request
            if (view == null) return@launch

            // A null errorMessage means the request succeeded, so no alert is shown.
            errorMessage?.let {
                // エラーを表示
                Helper.showErrorAlert(requireActivity(), it)
            }

            // 操作ロック解除
            (requireActivity() as ActivitySceneC).operationInProgress = false

            // Second toggle: re-enables both buttons and hides the progress bar. On success, this
            // runs after the sent screen has been requested.
            toggleButtonsEnabled()
        }
    }

    /**
     * Flips the current state rather than setting one. The close button's new state drives the
     * send button and progress bar. For example, starting enabled gives close disabled, send
     * disabled at alpha 0.4, and the progress bar visible. Calls therefore have to come in pairs.
     */
    private fun toggleButtonsEnabled() {

        requireView().findViewById<Button>(R.id.btn_close_k2).isEnabled = !requireView().findViewById<Button>(R.id.btn_close_k2).isEnabled
        requireView().findViewById<Button>(R.id.btn_send_suggestion).isEnabled = requireView().findViewById<Button>(R.id.btn_close_k2).isEnabled
        requireView().findViewById<Button>(R.id.btn_send_suggestion).alpha = if (requireView().findViewById<Button>(R.id.btn_close_k2).isEnabled) Helper.ALPHA_1 else Helper.ALPHA_0_4

        // ProgressBarの表示を切り替え
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = if (requireView().findViewById<Button>(R.id.btn_close_k2).isEnabled) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Returns true when no send has been recorded. Otherwise it compares whole seconds since the
     * last send: 59,999 ms gives 59, so false; 60,000 ms gives 60, so true.
     */
    private fun isValidSendTimeInterval(): Boolean {

        var validSendTimeInterval = true

        lastSuggestionSendTime?.let {

            val currentTime = SystemClock.elapsedRealtime()
            val timeInterval = (currentTime - it) / MILLISECONDS_IN_SECOND

            if (timeInterval < ONE_MINUTE) {

                validSendTimeInterval = false
            }
        }

        return validSendTimeInterval
    }

    /**
     * Does nothing when the fragment is not visible.
     */
    private fun showSuggestionSentView() {

        if (isVisible) {

            // A screen in the background can't change fragments; it goes on when it resumes.
            if (!isResumed) {
                // Deferred until onResume, which checks this flag and calls back here.
                showSuggestionSentViewOnResume = true
                return
            }
            Helper.replaceFragment(FragmentK3.newInstance(), requireActivity().supportFragmentManager)
        }
    }
}
