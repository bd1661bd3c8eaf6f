/*
 * Hosts one content screen whose fragment, title, analytics events and network check are all
 * chosen by the "screenID" intent extra. onCreate builds the layout and fragment, and the hosted
 * content reports back through onPageFinished and toggleSaveButton. Saving a manual runs from
 * saveManual (filename prompt) to downloadFile (request and progress dialog) to
 * writeResponseBodyToDisk (background copy), then to openLocalPDF, which turns the screen into a
 * G7 PDF viewer. cancelManualDownload is shared between the main-thread Cancel button and the
 * background copy loop. onStart records an open event and start time, and onStop logs a close
 * event with the elapsed seconds.
 */
package jp.co.dalratix.ux.playerport

import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar

import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.FragmentI4
import jp.co.dalratix.ux.playerport.fragments.FragmentJ2
import jp.co.dalratix.ux.playerport.fragments.FragmentWebView
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.WebAPIBaseURL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

/**
 * Calls such as the no-argument Handler constructor and overridePendingTransition are deprecated
 * on newer API levels, and this suppression silences those warnings.
 */
@Suppress("DEPRECATION")
class ActivityWebView : AppCompatActivity(), FragmentWebView.OnFragmentInteractionListener {

    /**
     * Drives the fragment, title, analytics and network check; openLocalPDF later overwrites it
     * with G7, which from then on keeps Save disabled and stops nav-button updates and close
     * events.
     */
    private var screenID: String? = null
    /**
     * Set only in onStart, and only for screens that have an open event; read in onStop to compute
     * the duration.
     */
    private lateinit var startDate: Calendar
    private var analyticsAPIAccessor: AnalyticsAPIAccessor = AnalyticsAPIAccessor()
    /**
     * Must be non-null by the time OK is pressed in the filename dialog, because both saveManual
     * and downloadFile dereference it with !!.
     */
    var manualURL: String? = null
    /**
     * Never assigned in this class; while it is null, navigation, PDF loading and state saving all
     * become no-ops through safe calls.
     */
    var webView: WebView? = null
    /**
     * Written on the main thread (Cancel button, resets) and read by the copy loop on a
     * Dispatchers.Default thread, so each side must see the other's latest value.
     */
    @Volatile
    private var cancelManualDownload = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // get screenID param & set orientation for web views
        val extras = intent.extras
        screenID = extras?.getString("screenID")
        // Only D2 keeps a free orientation. The lock is requested before setContentView, so the
        // layout is inflated in portrait.
        if (screenID != Helper.ScreenID.D2.name) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_webview)

        // Fragments are built only on a fresh launch; if the activity is recreated with saved
        // state, the app is restarted instead of rebuilding this screen.
        if (savedInstanceState == null) {

            val url = intent.extras?.getString("url")
            // Bundle.getInt returns 0 for a missing key, so faqID is null only when the intent has
            // no extras at all.
            val faqID: Int? = intent.extras?.getInt("faqID")

            // I4 and J2 get dedicated fragments; any other ID, including null, falls through to
            // the generic FragmentWebView with the passed url.
            val fragment: Fragment = when (screenID) {
                Helper.ScreenID.I4.name -> {
                    FragmentI4.newInstance()
                }
                Helper.ScreenID.J2.name -> {
                    FragmentJ2.newInstance(faqID!!)
                }
                else -> {
                    FragmentWebView.newInstance(screenID, url)
                }
            }

            Helper.addFragment(fragment, supportFragmentManager, R.id.content_view)

            val webViewTitle = findViewById<TextView>(R.id.txt_title_webview)
            Helper.scaleTextViewSize(webViewTitle)
            webViewTitle.text = activityTitle

            val saveManualLabel = findViewById<TextView>(R.id.txt_save_manual)
            Helper.scaleTextViewSize(saveManualLabel)
            // Save starts disabled with its label invisible; toggleSaveButton is public, so it can
            // be enabled from outside this class.
            toggleSaveButton(false)
            val saveManualButton = findViewById<Button>(R.id.btn_save_manual)
            saveManualButton.setOnClickListener { saveManual() }

            // Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
            // when there is no match, and statusBarPixels then falls back to 0.
            val statusBarHeightID: Int = this.resources.getIdentifier("status_bar_height", "dimen", "android")

            val statusBarPixels = if (statusBarHeightID > 0) {
                resources.getDimensionPixelSize(statusBarHeightID)
            } else {
                0
            }

            // The top spacer is removed when the real status bar is taller than
            // Helper.STATUS_BAR_HEIGHT converted from dp to pixels; a height of 0 always keeps the
            // spacer.
            if (statusBarPixels > Helper.convertDpToPixel(Helper.STATUS_BAR_HEIGHT)) {
                val viewTopPadding = findViewById<View>(R.id.view_top_padding)
                viewTopPadding.visibility = View.GONE
            }

        } else {
            // A non-null bundle means the activity is being recreated, and this screen is not
            // rebuilt in that case.
            Helper.restartApp(this)
        }
    }

    /**
     * Asks for a filename in a non-cancelable dialog, so only OK or Cancel can close it. OK
     * resolves the name and starts downloadFile.
     */
    private fun saveManual() {

        // setup alert with buttons & input for filename
        var alert: AlertDialog? = null
        val filenameInput = EditText(this)
        filenameInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        filenameInput.hint = getString(R.string.alert_filename_hint)
        filenameInput.setSingleLine()
        filenameInput.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        // The listener captures the variable alert, which is assigned after create() below, so by
        // the time focus arrives it refers to the shown dialog.
        filenameInput.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                alert?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
        val container = FrameLayout(this)
        // These paddings are raw pixels, not dp, so the visible inset varies with screen density.
        val paddingLeft = 60
        val paddingTop = 0
        val paddingRight = 60
        container.setPaddingRelative(paddingLeft, paddingTop, paddingRight, 0)
        container.addView(filenameInput)

        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setView(container)

        builder.setMessage(R.string.alert_title_filename)

        builder.setPositiveButton(R.string.ok) { _, _ ->
            val input = filenameInput.text.toString()
            val inputFilename = input.trim()
            // The default name is the URL-decoded last path segment without its final extension.
            // For example, ".../User%20Guide.pdf" becomes "User Guide.pdf" and then "User Guide";
            // a segment with no dot is kept whole.
            val urlLastSegment = Uri.decode(manualURL!!.substringAfterLast("/"))
            val urlBaseName = urlLastSegment.substringBeforeLast(".")
            val urlFilename = urlBaseName.trim()
            Log.d(Helper.LOG_TAG, "inputFilename: [$inputFilename]")
            Log.d(Helper.LOG_TAG, "urlFilename: [$urlFilename]")
            // An empty or all-blank input falls back to the name taken from the URL.
            val finalFilename = if (inputFilename.isEmpty()) {
                urlFilename
            } else {
                inputFilename
            }
            // The result of Helper.getManualFilename is passed on without an extension;
            // downloadFile appends ".pdf".
            val safeFilename = Helper.getManualFilename(finalFilename)
            downloadFile(safeFilename)
        }
        builder.setNegativeButton(R.string.cancel, null)

        // show and store alert
        alert = builder.create()
        alert.show()
    }

    /**
     * Runs on the main thread. It starts the request, shows a progress dialog with Cancel, waits
     * for the response, copies the body off the main thread, and then shows the result for
     * Helper.DURATION_500_MSEC before opening the PDF on success.
     */
    private fun downloadFile(filename: String) {

        // Launch a new coroutine and UI context
        GlobalScope.launch(Dispatchers.Main) {
            val webService = APIRequestFactory.webAPI(WebAPIBaseURL.MANUAL)
            // Launch a new async and mark it Deferred<Response<ResponseBody>>
            // not waiting for the result, just launching async work
            val deferred = webService.downloadFileAsync(manualURL!!)
            // FileOutputStream truncates an existing file, so saving under a name that already
            // exists overwrites it.
            val localFile = File("${PPDataModel.manualsDir}/$filename.pdf")
            // Starts as success and is switched to SAVE_ERROR on every failure path; only the
            // success value leads to openLocalPDF.
            var alertMessage = R.string.alert_message_saved
            // setup and show progress alert with cancellation button
            val alertProgressBuilder = AlertDialog.Builder(this@ActivityWebView)
            alertProgressBuilder.setCancelable(false)
            alertProgressBuilder.setMessage(R.string.alert_message_saving)
            // If Cancel comes before the response arrives, deferred.cancel() makes await throw a
            // CancellationException, which the catch below turns into the error message.
            alertProgressBuilder.setNegativeButton(R.string.cancel) { dialog, _ ->
                Log.d(Helper.LOG_TAG, "request cancelled.")
                cancelManualDownload = true
                deferred.cancel()
                dialog.dismiss()
            }
            val alertDownloading = alertProgressBuilder.create()
            alertDownloading.show()

            try {
                // suspend until the response arrives
                val response = deferred.await()
                // A status outside 200–299 writes nothing and reports a save error.
                if (response.isSuccessful) {
                    // interpret the response packet here
                    Log.d(Helper.LOG_TAG, "server contacted and has file")
                    // With no dispatcher given, GlobalScope runs the copy on Dispatchers.Default,
                    // off the main thread. join() suspends this main-thread coroutine until the
                    // copy ends, so the cancel flag and result below reflect the finished copy.
                    var saved = false
                    GlobalScope.launch {
                        saved = writeResponseBodyToDisk(response.body()!!, localFile)
                    }.join()
                    // The flag is still set if Cancel came during the copy. Resetting it here lets
                    // the next download start clean, and the error message keeps a partial PDF
                    // from being opened, as it does when the copy fails.
                    if (cancelManualDownload || !saved) {
                        cancelManualDownload = false
                        alertMessage = Helper.ErrorMessage.SAVE_ERROR.value
                    }
                } else {
                    Log.d(Helper.LOG_TAG, response.errorBody().toString())
                    alertMessage = Helper.ErrorMessage.SAVE_ERROR.value
                }
            } catch (e: Exception) {
                // Covers network failures and cancellation alike. The flag is reset here so that a
                // Cancel pressed before the response does not abort the next download.
                Log.d(Helper.LOG_TAG, e.toString())
                cancelManualDownload = false
                alertMessage = Helper.ErrorMessage.SAVE_ERROR.value
            }

            // The progress dialog is dismissed on every path before the result dialog appears.
            alertDownloading.dismiss()

            // setup and show finished alert
            val finishedAlert = AlertDialog.Builder(this@ActivityWebView).create()
            finishedAlert.setCancelable(false)
            finishedAlert.setMessage(getString(alertMessage))
            finishedAlert.show()
            // Handler() binds to the current thread's looper, which is the main one because this
            // coroutine runs on Dispatchers.Main, so the delayed dismissal and the PDF load run on
            // the UI thread.
            val handler = Handler()
            handler.postDelayed({
                finishedAlert.dismiss()
                if (alertMessage == R.string.alert_message_saved) {
                    openLocalPDF(localFile)
                }
            }, Helper.DURATION_500_MSEC) // dismiss the alert after a short delay
        }
    }

    /**
     * Copies the body in 4096-byte chunks and returns true only when the stream ended without a
     * cancel. For a 10000-byte body the reads return 4096, 4096, 1808 and then -1.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, targetFile: File): Boolean {

        try {
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val buffer = ByteArray(4096)
                inputStream = body.byteStream()
                outputStream = FileOutputStream(targetFile)

                do {
                    // The flag is checked before each read, so a Cancel stops the copy within at
                    // most one more chunk.
                    if (cancelManualDownload) break
                    val read = inputStream.read(buffer)
                    if (read == -1) break
                    outputStream.write(buffer, 0, read)
                } while (true)

                outputStream.flush()
                if (!cancelManualDownload) {
                    Log.d(Helper.LOG_TAG, "file download finished.")
                    return true
                } else {
                    // delete partial saved file
                    Log.d(Helper.LOG_TAG, "file download cancelled.")
                    targetFile.delete()
                    return false
                }

            } catch (e: IOException) {
                // A failed copy leaves no partial PDF behind either.
                targetFile.delete()
                return false
            } finally {
                // The finally block closes both streams on every path, including the early
                // returns; an IOException thrown while closing reaches the outer catch and yields
                // false.
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            return false
        }
    }

    /**
     * Switches the screen into a local manual viewer: the nav buttons are disabled and dimmed,
     * Save is hidden, and the title changes before the PDF loads.
     */
    private fun openLocalPDF(localFile: File) {

        // disable back & forward buttons
        val buttonWebBack = findViewById<Button>(R.id.btn_back_webview)
        buttonWebBack.isEnabled = false
        val buttonWebForward = findViewById<Button>(R.id.btn_forward_webview)
        buttonWebForward.isEnabled = false
        val imgWebBack = findViewById<ImageView>(R.id.img_back_webview)
        imgWebBack.alpha = Helper.ALPHA_0_3
        val imgWebForward = findViewById<ImageView>(R.id.img_forward_webview)
        imgWebForward.alpha = Helper.ALPHA_0_3

        // hide Save button for local PDFs
        toggleSaveButton(false)

        // change webview title to Manuals
        screenID = Helper.ScreenID.G7.name
        val webViewTitle = findViewById<TextView>(R.id.txt_title_webview)
        webViewTitle.text = activityTitle

        // The downloaded file's path is passed as the file query parameter to the pdf.js viewer
        // bundled in the app's assets.
        webView?.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=${localFile.path}")
    }

    fun toggleSaveButton(enable: Boolean) {
        val saveManualButton = findViewById<Button>(R.id.btn_save_manual)
        // On G7 the requested state is ignored and Save stays disabled.
        saveManualButton.isEnabled = if (screenID == Helper.ScreenID.G7.name) false else enable
        val saveManualLabel = findViewById<TextView>(R.id.txt_save_manual)
        // INVISIBLE rather than GONE keeps the label's space in the layout, so the toolbar does
        // not shift when Save toggles.
        saveManualLabel.visibility = if (saveManualButton.isEnabled) View.VISIBLE else View.INVISIBLE
    }

    override fun onStart() {

        super.onStart()

        // C10 and K4 have open events but no close event in onStop; screens not listed here log
        // nothing and leave startDate unset.
        val eventType: String = when (screenID) {
            Helper.ScreenID.C10.name -> {
                "Account_NewPassword_open"
            }
            Helper.ScreenID.D2.name -> {
                "Tips_article_open"
            }
            Helper.ScreenID.G2.name -> {
                "Manual_search_open"
            }
            Helper.ScreenID.I2.name -> {
                "EULA_open"
            }
            Helper.ScreenID.I3.name -> {
                "PP_open"
            }
            Helper.ScreenID.I5.name -> {
                "OpenSourceLicense_open"
            }
            Helper.ScreenID.J2.name -> {
                "FAQ_article_open"
            }
            Helper.ScreenID.K4.name -> {
                "Inquiry_open"
            }
            else -> {
                ""
            }
        }

        if (eventType.isNotEmpty()) {
            // log analytics open event
            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, eventType)
            // store start time for close event logged in onStop
            startDate = Calendar.getInstance()
        }

    }

    override fun onStop() {

        super.onStop()

        // Each ID here also has an open event in onStart. Once openLocalPDF has set G7, no close
        // event is logged.
        val eventType: String = when (screenID) {
            Helper.ScreenID.D2.name -> {
                EventwindowD2_X
            }
            Helper.ScreenID.G2.name -> {
                EventwindowG2_X
            }
            Helper.ScreenID.I2.name -> {
                EventwindowI2_X
            }
            Helper.ScreenID.I3.name -> {
                EventwindowI3_X
            }
            Helper.ScreenID.I5.name -> {
                EventwindowI5_X
            }
            Helper.ScreenID.J2.name -> {
                EventwindowJ2_X
            }
            else -> {
                ""
            }
        }

        if (eventType.isNotEmpty()) {
            // get close time and timestamp
            val closeDate = Calendar.getInstance()
            val closeTime = closeDate.timeInMillis
            // calculate duration seconds
            val startTime = startDate.timeInMillis
            // Whole seconds, truncated by integer division; 2999 ms logs "2". Every screen listed
            // here also sets startDate in onStart, so the lateinit is initialised when this
            // runs.
            val duration = (closeTime - startTime) / 1000
            // log analytics close event
            analyticsAPIAccessor.trackUserAction(eventType, "$duration")
        }

    }

    override fun onResume() {
        super.onResume()
        // Screens in this list skip the connectivity check, so viewing a saved PDF as G7 raises no
        // alert even when offline.
        val ignoreAPIScreens = arrayOf(
                Helper.ScreenID.G7.name,
                Helper.ScreenID.I4.name,
                Helper.ScreenID.I5.name,
                Helper.ScreenID.J2.name
        )
        if (!ignoreAPIScreens.contains(screenID)) {
            // check network status
            if (!Helper.isConnectedToNetwork(this)) {
                Helper.showErrorAlert(this, Helper.ErrorMessage.NETWORK_CONNECTION, true)
            }
        }
    }

    /**
     * Back and forward move through the WebView's history only when there is history in that
     * direction; a null webView makes both a no-op.
     */
    override fun onClick(v: View) {
        when (v.id) {

            R.id.btn_back_webview -> webView?.run { if (canGoBack()) goBack() }

            R.id.btn_forward_webview -> webView?.run { if (canGoForward()) goForward() }

            R.id.btn_close_webview -> onBackPressed()

            else -> Log.d(Helper.LOG_TAG, "Unsupported view: " + v.id)
        }
    }

    // FragmentWebView.OnFragmentInteractionListener
    override fun onClickLink(url: String?) {}

    /**
     * Runs after each page load to sync the nav buttons with the WebView's history. Enabled
     * buttons show alpha ALPHA_1 and disabled ones ALPHA_0_3, and a null webView leaves both
     * disabled.
     */
    override fun onPageFinished() {

        // Skipped for G7, so the buttons keep the disabled state that openLocalPDF set.
        if (screenID != Helper.ScreenID.G7.name) {
            val webBackButton = findViewById<Button>(R.id.btn_back_webview)
            webBackButton.isEnabled = webView?.canGoBack() == true
            val webForwardButton = findViewById<Button>(R.id.btn_forward_webview)
            webForwardButton.isEnabled = webView?.canGoForward() == true
            val webBackImg = findViewById<ImageView>(R.id.img_back_webview)
            webBackImg.alpha = if (webBackButton.isEnabled) Helper.ALPHA_1 else Helper.ALPHA_0_3
            val webForwardImg = findViewById<ImageView>(R.id.img_forward_webview)
            webForwardImg.alpha = if (webForwardButton.isEnabled) Helper.ALPHA_1 else Helper.ALPHA_0_3
        }

    }

    override fun finish() {
        super.finish()
        // Every close of this activity, including the one from the close button, plays the
        // slide-out-up animation.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_up)
    }

    /**
     * Recomputed on each read from the current screenID, which is why openLocalPDF re-reads it
     * after switching to G7. C3 and I3 share the privacy title, and any unmatched ID, including
     * null, gets the settings title.
     */
    private val activityTitle: String
        get() = when {
            screenID == Helper.ScreenID.C3.name || screenID == Helper.ScreenID.I3.name ->
                getString(R.string.txt_privacy_title)
            screenID == Helper.ScreenID.C10.name ->
                getString(R.string.txt_title_scene_c)
            screenID == Helper.ScreenID.D2.name ->
                getString(R.string.txt_article_page)
            screenID == Helper.ScreenID.G2.name ->
                getString(R.string.btn_manual_search)
            screenID == Helper.ScreenID.G7.name ->
                getString(R.string.txt_top_view_title_manuals)
            screenID == Helper.ScreenID.I2.name ->
                getString(R.string.txt_eula_title)
            screenID == Helper.ScreenID.J2.name ->
                getString(R.string.txt_top_view_title_faq)
            screenID == Helper.ScreenID.K4.name ->
                getString(R.string.txt_troubleshoot_web_view_title)
            screenID == Helper.ScreenID.I5.name ->
                getString(R.string.txt_open_source_title)
            else -> getString(R.string.txt_settings_settings)
        }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView history into the activity's own bundle alongside its state.
        webView?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs only when a saved bundle exists, which is the same case in which onCreate
        // calls Helper.restartApp.
        webView?.restoreState(savedInstanceState)
    }

}
