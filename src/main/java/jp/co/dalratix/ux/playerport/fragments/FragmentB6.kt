/*
 * Asks the user whether a chosen instrument model is new or used and where it was bought, then
 * saves it as a new instrument. newInstance supplies the model series and number.
 * onActivityCreated wires five toggle buttons to describeProduct and encodes the activity's
 * picture as Base64. Button tags "1" and "0" hold the selection state: describeProduct keeps one
 * choice per group and enables OK once both groups have one. addProduct locks the screen and
 * writes the picture files, then in a background coroutine uploads the image and, when signed in
 * and online, registers the product; back on the main thread it stores the instrument and opens
 * ActivitySceneD or shows an error.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.io.File
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.co.dalratix.ux.playerport.ActivitySceneB
import jp.co.dalratix.ux.playerport.ActivitySceneD
import jp.co.dalratix.ux.playerport.AdjustSDKAccesor
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventMyAccount_Error
import jp.co.dalratix.ux.playerport.EventMyAccount_Product
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.EventwindowB7_OK
import jp.co.dalratix.ux.playerport.EventwindowB7_error
import jp.co.dalratix.ux.playerport.EventwindowB7_products
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.WebAPIBaseURL
import jp.co.dalratix.ux.playerport.service.getProductRegistrationJsonParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FragmentB6 : Fragment() {

    /**
     * Assigned in onActivityCreated by casting the host activity, so reading it earlier throws;
     * the coroutine in addProduct also reads it after the network calls.
     */
    lateinit var parentActivity: ActivitySceneB

    /**
     * Set only by newInstance, shown in txt_model_series_b6 and passed as the series of the new
     * instrument.
     */
    private var mModelSeries = ""
    var mModelNumber = ""
    /**
     * Holds the value of the chosen Helper.ProductStockClass and stays empty until a product type
     * button is selected; mPurchaseLoc works the same way for the purchase source buttons.
     */
    var mStockClass = ""
    var mPurchaseLoc = ""
    /**
     * Empty until the bitmap callback in onActivityCreated fills it; addProduct sends whatever it
     * holds at that moment as the "image" upload parameter.
     */
    var mModelImageBase64Str = ""

    companion object {

        @JvmStatic
        fun newInstance(modelSeries: String, modelNumber: String) : FragmentB6 {
            val fragment = FragmentB6()
            fragment.mModelSeries = modelSeries
            fragment.mModelNumber = modelNumber
            return fragment
        }
    }

    var analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_b6, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        parentActivity = activity as ActivitySceneB

        // Scales the text of every label and button on the screen through
        // Helper.scaleTextViewSize.
        listOf(
            view!!.findViewById<TextView>(R.id.txt_title_b6),
            view!!.findViewById<Button>(R.id.btn_ok_b6),
            view!!.findViewById<TextView>(R.id.txt_product_type),
            view!!.findViewById<Button>(R.id.btn_product_type_used),
            view!!.findViewById<Button>(R.id.btn_product_type_new),
            view!!.findViewById<TextView>(R.id.txt_purchase_source),
            view!!.findViewById<Button>(R.id.btn_purchase_source_online),
            view!!.findViewById<Button>(R.id.btn_purchase_source_store),
            view!!.findViewById<Button>(R.id.btn_purchase_source_other),
            view!!.findViewById<TextView>(R.id.txt_more_questions),
            view!!.findViewById<TextView>(R.id.txt_model_series_b6),
            view!!.findViewById<TextView>(R.id.txt_model_number_b6)
        ).forEach { Helper.scaleTextViewSize(it) }

        // Both selection groups are gathered here because all five buttons share the same
        // background and the same toggle handler.
        val btnsProductType = listOf(
            view!!.findViewById<Button>(R.id.btn_product_type_used),
            view!!.findViewById<Button>(R.id.btn_product_type_new),
            view!!.findViewById<Button>(R.id.btn_purchase_source_online),
            view!!.findViewById<Button>(R.id.btn_purchase_source_store),
            view!!.findViewById<Button>(R.id.btn_purchase_source_other)
        )

        // This single white drawable is shared by the five buttons at first; describeProduct and
        // resetButton give each button its own new drawable when it changes state.
        val btnBKG = Helper.createCornerRadius(Color.WHITE)

        btnsProductType.forEach { btn ->
            btn.background = btnBKG
            // A button whose tag is not "1" counts as unselected, so the first tap on it selects
            // it.
            btn.setOnClickListener { describeProduct(btn) }
        }

        view!!.findViewById<Button>(R.id.btn_back_b6).setOnClickListener {
            activity?.onBackPressed()
        }

        view!!.findViewById<Button>(R.id.btn_ok_b6).setOnClickListener {
            // OK can only be tapped while updateOKButton has it enabled, which describeProduct
            // does once both groups have a selection.
            analyticsAPIAccessor.trackUserAction(EventwindowB7_OK, mModelNumber)
            addProduct()
        }

        // Produces a square bitmap BASE64_IMAGE_LENGTH on each side for the upload; the bmp!!
        // throws if the callback receives null.
        parentActivity.instrumentPic?.toBitmap(Helper.BASE64_IMAGE_LENGTH, Helper.BASE64_IMAGE_LENGTH) { bmp ->

            mModelImageBase64Str = Helper.convertImageToBase64String(bmp!!, false)
        }

        val txtModelSeries = view!!.findViewById<TextView>(R.id.txt_model_series_b6)
        txtModelSeries.text = mModelSeries

        val txtModelNumber = view!!.findViewById<TextView>(R.id.txt_model_number_b6)
        txtModelNumber.text = mModelNumber
    }

    override fun onStart() {
        super.onStart()
        // Logs a page view each time the fragment becomes visible, not only when it is first
        // created.
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "2moreQs_open")
    }

    /**
     * Toggles a button. Example: tapping "new" while "used" is selected gives "new" tag "1",
     * resets "used" to white with tag "0", and sets mStockClass to the NEW value; if a purchase
     * source already has tag "1", OK is enabled. Tapping a selected button deselects it and
     * disables OK, and leaves mStockClass or mPurchaseLoc as they were.
     */
    fun describeProduct(btnDescribe: Button) {
        if (btnDescribe.tag == "1") {
            btnDescribe.background = Helper.createCornerRadius(Color.WHITE)
            btnDescribe.tag = "0"
            updateOKButton(false)
        } else {
            btnDescribe.background = Helper.createCornerRadius(ContextCompat.getColor(activity!!,
                R.color.ppYellow))
            btnDescribe.tag = "1"

            // Compares the tapped button with each looked-up view; Button uses identity equality,
            // so only the same view instance matches.
            when(btnDescribe) {
                view!!.findViewById<Button>(R.id.btn_product_type_new) -> {
                    resetButton(view!!.findViewById<Button>(R.id.btn_product_type_used))
                    mStockClass = Helper.ProductStockClass.NEW.value
                }
                view!!.findViewById<Button>(R.id.btn_product_type_used) -> {
                    resetButton(view!!.findViewById<Button>(R.id.btn_product_type_new))
                    mStockClass = Helper.ProductStockClass.USED.value
                }
                view!!.findViewById<Button>(R.id.btn_purchase_source_online) -> {
                    resetButton(view!!.findViewById<Button>(R.id.btn_purchase_source_store))
                    resetButton(view!!.findViewById<Button>(R.id.btn_purchase_source_other))
                    mPurchaseLoc = Helper.ProductPurchaseLocation.ONLINE.value
                }
                view!!.findViewById<Button>(R.id.btn_purchase_source_store) -> {
                    resetButton(view!!.findViewById<Button>(R.id.btn_purchase_source_online))
                    resetButton(view!!.findViewById<Button>(R.id.btn_purchase_source_other))
                    mPurchaseLoc = Helper.ProductPurchaseLocation.STORE.value
                }
                view!!.findViewById<Button>(R.id.btn_purchase_source_other) -> {
                    resetButton(view!!.findViewById<Button>(R.id.btn_purchase_source_online))
                    resetButton(view!!.findViewById<Button>(R.id.btn_purchase_source_store))
                    mPurchaseLoc = Helper.ProductPurchaseLocation.OTHER.value
                }
            }

            // Enable OK only when both a product type and a purchase source are selected
            if ((view!!.findViewById<Button>(R.id.btn_product_type_new).tag == "1" ||
                    view!!.findViewById<Button>(R.id.btn_product_type_used).tag == "1") &&
                    (view!!.findViewById<Button>(R.id.btn_purchase_source_online).tag == "1"
                    || view!!.findViewById<Button>(R.id.btn_purchase_source_store).tag == "1"
                    || view!!.findViewById<Button>(R.id.btn_purchase_source_other).tag == "1")) {
                // This branch only enables OK; disabling happens when a button is deselected.
                updateOKButton(true)
            }
        }
    }

    /**
     * Does what the deselect branch of describeProduct does, but leaves the OK button as it is,
     * because the tapped button in the same group has just been selected.
     */
    private fun resetButton(btn: Button) {
        btn.background = Helper.createCornerRadius(Color.WHITE)
        btn.tag = "0"
    }

    private fun updateOKButton(enabled: Boolean) {
        // Dims the button when it is disabled so the state is visible as well as enforced.
        view!!.findViewById<Button>(R.id.btn_ok_b6).alpha = if (enabled) Helper.ALPHA_1 else Helper.ALPHA_0_4
        view!!.findViewById<Button>(R.id.btn_ok_b6).isEnabled = enabled
    }

    /**
     * Saves the new instrument locally and registers it remotely; runs only from the OK button.
     */
    private fun addProduct() {
        // Locks every input while the save runs; nothing in this fragment enables them again,
        // because the flow ends by leaving the screen or showing an alert.
        view!!.findViewById<Button>(R.id.btn_back_b6).isEnabled = false
        view!!.findViewById<Button>(R.id.btn_product_type_new).isEnabled = false
        view!!.findViewById<Button>(R.id.btn_product_type_used).isEnabled = false
        view!!.findViewById<Button>(R.id.btn_purchase_source_online).isEnabled = false
        view!!.findViewById<Button>(R.id.btn_purchase_source_store).isEnabled = false
        view!!.findViewById<Button>(R.id.btn_purchase_source_other).isEnabled = false
        updateOKButton(false)

        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // Cleared again in the main-thread block at the end of the coroutine.
        parentActivity.operationInProgress = true

        // Save Instrument Images to Disk
        val instrumentID = PPDataModel.nextInstrumentID
        val instrumentDirPath = "${PPDataModel.getInstrumentsDir()}/${instrumentID}/"
        val instrumentImageName = PPDataModel.Instrument.createImageName(instrumentID)
        // Strips the extension from the last dot, e.g. "abc.jpg" gives "abc" and the small file
        // becomes "abc_small.jpg"; a name with no dot is kept whole.
        val instrumentImageBaseName = instrumentImageName.substringBeforeLast(".")

        // Create new instruments folder including manuals sub folder
        val manualsDirFile = File(instrumentDirPath + "manuals/")
        // mkdirs also creates the instrument folder itself, which the image files below are
        // written into.
        if (!manualsDirFile.exists()) manualsDirFile.mkdirs()

        // Create image file pointers
        val instrumentImageFile = File(instrumentDirPath + "/" + instrumentImageName)
        // Both files are written from the same bitmap at the same quality.
        val instrumentImageSmallFile = File(instrumentDirPath + "/" + instrumentImageBaseName + "_small.jpg")

        // Save the image to both image files
        parentActivity.instrumentPic?.toBitmap() { bmp ->
            var retBmp = bmp

            // check orientation
            if (parentActivity.instrumentPicOrientation != 0) {
                // Rotates by the stored orientation so the saved image is upright; an orientation
                // of 0 keeps the bitmap as is.
                retBmp = Helper.rotateBitmap(retBmp!!, parentActivity.instrumentPicOrientation)
            }

            // use closes the stream even when compress throws.
            instrumentImageFile.outputStream().use { instrumentImageFos ->
                retBmp!!.compress(Bitmap.CompressFormat.JPEG, Helper.QUALITY_100, instrumentImageFos)
                Log.d(Helper.LOG_TAG, "${instrumentImageFile.absolutePath} created.")
            }
            instrumentImageSmallFile.outputStream().use { instrumentImageSmallFos ->
                retBmp!!.compress(Bitmap.CompressFormat.JPEG, Helper.QUALITY_100, instrumentImageSmallFos)
                Log.d(Helper.LOG_TAG, "${instrumentImageSmallFile.absolutePath} created.")
            }
        }

        val instrument = PPDataModel.Instrument(instrumentID, mModelSeries, mModelNumber,
                "", mStockClass, mPurchaseLoc, false, false)
        // first() throws if the instrument was built with an empty image list; this links the
        // saved file name to the instrument.
        instrument.imageInfoList.first().imageName = instrumentImageName

        // GlobalScope is not tied to the fragment, so this work continues after the fragment
        // leaves the screen; the isVisible check below guards the UI step.
        GlobalScope.launch {
            val postParams = HashMap<String, String>()
            postParams["hinban"] = mModelNumber
            postParams["image"] = mModelImageBase64Str

            // The upload result is only logged; a failure here sets no error and registration
            // still goes ahead.
            val asyncResponse = APIRequestFactory.webAPI(WebAPIBaseURL.DL).uploadModelImageAsync(postParams)
            try {
                // Call the API
                val response = asyncResponse.await()
                if (response.isSuccessful) {
                    Log.d(Helper.LOG_TAG, response.body().toString())
                } else {
                    Log.d(Helper.LOG_TAG, response.errorBody().toString())
                }
            } catch (e: Exception) {
                Log.d(Helper.LOG_TAG, e.toString())
            }

            // Stays null when not signed in or offline, so the instrument is then saved locally
            // and the success path is taken.
            var instrumentAddError: Helper.ErrorMessage? = null

            // Check if signed in and network connected
            if (PPDataModel.isSignedIn && Helper.isConnectedToNetwork(parentActivity)) {
                // The purchase date sent is the current day as month/day/year with leading zeros,
                // built in the US locale.
                val dformat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
                val c = Calendar.getInstance()
                val purchaseDate = dformat.format(c.time)

                val strJson = getProductRegistrationJsonParams(
                        PPDataModel.userID!!, PPDataModel.authToken!!,
                        instrumentID, mModelNumber, purchaseDate, mPurchaseLoc, mStockClass)

                val reqBody = okhttp3.RequestBody.create(
                        okhttp3.MediaType.parse("application/json; charset=utf-8"), strJson)

                val asyncReq = APIRequestFactory.productRegistrationAPI.registerProductAsync(reqBody)
                try {
                    // Call the API
                    val response = asyncReq.await()
                    if (response.isSuccessful) {
                        Log.d(Helper.LOG_TAG, response.body().toString())
                        val instrumentAddResp = response.body()

                        if (instrumentAddResp != null) {
                            // OK sets isRegistered true and isRegisterLater false; INPUTERROR sets
                            // isRegistered false and isRegisterLater true; NOTAUTHENTICATED sets
                            // both false. Any other status, or a null body, changes no flag and
                            // sets no error, so the flow continues as a success.
                            if (instrumentAddResp.status == "OK" || instrumentAddResp.status == "NOTAUTHENTICATED" || instrumentAddResp.status == "INPUTERROR") {
                                instrument.isRegistered = (instrumentAddResp.status == "OK")

                                instrument.isRegisterLater = (instrumentAddResp.status == "INPUTERROR")

                                if (instrumentAddResp.status == "OK") {

                                    analyticsAPIAccessor.trackUserAction(EventwindowB7_products, instrument.modelNumber)

                                    analyticsAPIAccessor.trackUserAction(EventMyAccount_Product, instrument.modelNumber)

                                    analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Model_registered_LoggedIn")

                                    // Register event with Adjust:
                                    AdjustSDKAccesor.instance?.logEventRegistMyAccount(mModelNumber)
                                }
                            }
                        }
                    } else {
                        // A non-2xx response logs the error body to both analytics events and is
                        // reported as UNEXPECTED.
                        analyticsAPIAccessor.trackUserAction(EventwindowB7_error, response.errorBody().toString())

                        analyticsAPIAccessor.trackUserAction(EventMyAccount_Error, response.errorBody().toString())

                        Log.d(Helper.LOG_TAG, response.errorBody().toString())
                        instrumentAddError = Helper.ErrorMessage.UNEXPECTED
                    }
                } catch (e: Exception) {

                    analyticsAPIAccessor.trackUserAction(EventwindowB7_error, e.toString())

                    analyticsAPIAccessor.trackUserAction(EventMyAccount_Error, e.toString())

                    Log.d(Helper.LOG_TAG, e.toString())
                    // A timeout maps to REQUEST_TIMEOUT; every other exception maps to UNEXPECTED.
                    instrumentAddError = if (e is SocketTimeoutException) {
                        Helper.ErrorMessage.REQUEST_TIMEOUT
                    } else {
                        Helper.ErrorMessage.UNEXPECTED
                    }
                }
            }

            // Runs as a child of the background coroutine on the main thread, because it touches
            // the activity, the data model shown in the UI, and navigation.
            launch(Dispatchers.Main) {
                parentActivity.operationInProgress = false

                // Add Instrument to DataModel
                PPDataModel.addInstrument(instrument)
                PPDataModel.topViewInstrumentID = instrumentID

                AdjustSDKAccesor.instance?.logEventRegistApp(instrument.modelNumber)

                // Check the variable isVisible FIRST
                if (isVisible) {
                    val intentD = Intent(context, ActivitySceneD::class.java)
                    intentD.putExtra("isNewInstrument", true)

                    if (instrumentAddError == null) {
                        startActivity(intentD)
                        activity?.finish()
                    } else {
                        // Passes the same ActivitySceneD intent to the alert together with the
                        // error.
                        Helper.showErrorAlert(activity!!, instrumentAddError, true, intentD)
                    }
                }
            }
        }
    }
}
