/*
 * Shared helpers for screens and data flows. Sizes and text are scaled from a 320x568 design
 * canvas to the device using system display metrics. Other helpers run fragment transactions in
 * the nav host container, build error dialogs and rounded backgrounds, and decode, crop, rotate
 * and Base64-encode bitmaps. The object also holds shared state: the display metrics, one
 * analytics accessor, and a shutter sound loaded at init. registAllInstruments uses all three
 * objects' data paths by reading and writing PPDataModel on a background coroutine and reporting
 * every outcome to analytics.
 */
package jp.co.dalratix.ux.playerport

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.MediaActionSound
import android.net.ConnectivityManager
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.getProductRegistrationJsonParams

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.RequestBody

@Suppress("unused")
object Helper {
    // region Const value -----
    const val LOG_TAG: String = "MyLog"
    const val READ_STORAGE_PERMISSION: String = Manifest.permission.READ_EXTERNAL_STORAGE
    const val CAMERA_PERMISSION: String = Manifest.permission.CAMERA
    const val RECORD_AUDIO_PERMISSION: String = Manifest.permission.RECORD_AUDIO
    const val REQUEST_CAMERA_PERMISSION: Int = 1
    const val REQUEST_READ_STORAGE_PERMISSION: Int = 3
    const val REQUEST_RECORD_AUDIO_PERMISSION: Int = 5
    /**
     * The same constant is passed to load at init and to play in playCameraShutterSound, so both
     * calls refer to the same preloaded sound.
     */
    private const val CAMERA_SHUTTER_SOUND_NAME: Int = MediaActionSound.SHUTTER_CLICK
    const val REQUEST_OCR_IMAGE: Int = 2
    const val REQUEST_HEADER_IMAGE: Int = 4
    const val DEFAULT_SERIES_NAME: String = "My Yamaha"
    const val IMAGE_TEXTURE_MAX_SIZE: Int = 2048
    /**
     * A width fraction of the design canvas, 220/320 ≈ 0.6875.
     */
    const val SETTINGS_VIEW_BASE_WIDTH: Float = 220f / 320f
    const val KEY_OCR_IMAGE: String = "ocrImageBase64Str"
    const val STATUS_BAR_HEIGHT: Float = 24f

    /**
     * getScaledWidth and getScaledHeight divide design values by these dimensions. On a 1080 px
     * wide screen, a width of 16 becomes 16 / 320 * 1080 = 54 px.
     */
    private const val MAIN_VIEW_BASE_WIDTH = 320f
    private const val MAIN_VIEW_BASE_HEIGHT = 568f

    // region Margins and Paddings
    const val INSTRUMENT_BASE_THUMB_SIZE: Float = 72f
    const val INSTRUMENT_BASE_HEIGHT: Float = 120f
    const val INSTRUMENT_BASE_MARGIN: Float = 16f
    const val PADDING_8: Float = 8f
    const val PADDING_10: Float = 10f
    const val PADDING_32: Float = 32f
    const val PADDING_45: Float = 45f
    const val PADDING_60: Float = 60f
    // endregion

    // region Corner radius
    const val CORNER_RADIUS_2: Float = 2f
    const val CORNER_RADIUS_4: Float = 4f
    const val CORNER_RADIUS_8: Float = 8f
    const val CORNER_RADIUS_12: Float = 12f
    // endregion

    // region Alpha
    const val ALPHA_0: Float = 0f
    const val ALPHA_0_3: Float = 0.3f
    const val ALPHA_0_4: Float = 0.4f
    const val ALPHA_0_5: Float = 0.5f
    const val ALPHA_0_7: Float = 0.7f
    const val ALPHA_1: Float = 1f
    // endregion

    // region Durations
    const val DURATION_100_MSEC: Long = 100L
    const val DURATION_500_MSEC: Long = 500L
    const val DURATION_1_SEC: Long = 1000L
    const val DURATION_2_SEC: Long = 2000L
    const val DURATION_3_SEC: Long = 3000L
    const val DURATION_4_SEC: Long = 4000L
    // endregion

    const val QUALITY_100: Int = 100
    /**
     * convertImageToBase64String scales images to this size on both sides, so the result is always
     * square at 320x320 px.
     */
    const val BASE64_IMAGE_LENGTH: Int = 320
    /**
     * This is the baseline density that convertDpToPixel divides densityDpi by. At 480 dpi the
     * factor is 3.
     */
    private const val DENSITY_MEDIUM: Float = 160f
    // endregion

    // region Singleton & Enum & Inner class -----

    enum class ScreenID {
        B5,
        C3,
        C10,
        D1,
        D2,
        E5,
        G2,
        G7,
        I2,
        I3,
        I4,
        I5,
        J2,
        K2,
        K4
    }

    enum class ProductStockClass(val value: String) {
        NEW("N"),           // New
        USED("U")           // Used
    }

    enum class ProductPurchaseLocation(val value: String) {
        ONLINE("Online"),   // Online
        STORE("In Store"),  // In store
        OTHER("Other")      // Other
    }

    /**
     * Each value is a string resource id that showErrorAlert passes to setMessage.
     */
    enum class ErrorMessage(val value: Int) {
        NETWORK_CONNECTION(R.string.alert_message_network_connection_error),
        REQUEST_TIMEOUT(R.string.alert_message_request_timeout_error),
        UNEXPECTED(R.string.alert_message_unexpected_error),
        FILL_ALL_FIELDS(R.string.alert_message_fill_all_fields),
        NEW_USER_INVALID_PASSWORD(R.string.alert_message_new_user_invalid_password),
        NEW_USER_INVALID_EMAIL_ZIP(R.string.alert_message_new_user_invalid_email_zip),
        SAVE_ERROR(R.string.alert_message_save_error);
    }

    enum class InstrumentType(val value: Int) {
        GUITAR(0),
        BASS(1),
        UKULELE(2)
    }

    /**
     * These sizes are design-canvas units, not sp. scaleTextSize converts them to pixels through
     * getScaledHeight.
     */
    private enum class TextSize(val value: Float) {
        XXXS(7f),
        XXS(10f),
        XS(12f),
        S(14f),
        M(17f),
        L(20f),
        XL(22f),
        XXL(24f),
        XXXL(26f),
        XXXXL(30f),
        XXXXXL(34f),
        XXXXXXL(50f)
    }

    // endregion

    // region Fields -----

    val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
    /**
     * One accessor is shared by every registration coroutine started by registAllInstruments.
     */
    private var analyticsAPIAccessor = AnalyticsAPIAccessor()
    /**
     * The sound is loaded once when the object initialises, so playCameraShutterSound only has to
     * call play.
     */
    private val cameraShutterSound: MediaActionSound = MediaActionSound().apply {
        load(CAMERA_SHUTTER_SOUND_NAME)
    }

    // endregion

    // region Functions -----

    // Picks the base text size by view id and scales it to the screen height
    private fun scaleTextSize(tv: TextView) {
        // The text view's id is matched against literal integer ids. Any id not listed gets M
        // (17). For example, an XXS (10) view on a 1920 px high screen becomes 10 / 568 * 1920 ≈
        // 33.8 px.
        val size = when (tv.id) {
            2131362331,
            2131362332,
            2131362333,
            2131362334,
            2131362371 -> TextSize.XXS.value
            2131362372,
            2131362390,
            2131362402,
            2131362410 -> TextSize.L.value
            2131362373,
            2131362375,
            2131362384,
            2131362385,
            2131362386,
            2131362387,
            2131362391,
            2131362397,
            2131362398,
            2131362399,
            2131362401,
            2131362406,
            2131362411,
            2131362414,
            2131362415,
            2131362416,
            2131362417,
            2131362418,
            2131362419,
            2131362426,
            2131362427,
            2131362428,
            2131362429,
            2131362432,
            2131362437,
            2131362440,
            2131362441,
            2131362444,
            2131362467,
            2131362476,
            2131362477 -> TextSize.S.value
            2131362403 -> TextSize.XXXXL.value
            2131362404,
            2131362405,
            2131362472 -> TextSize.XL.value
            2131362407 -> TextSize.XXL.value
            2131362408,
            2131362409,
            2131362469,
            2131362470 -> TextSize.XS.value
            2131362412 -> TextSize.XXXS.value
            2131362413,
            2131362445,
            2131362471,
            2131362475 -> TextSize.XXXL.value
            2131362436,
            2131362446 -> TextSize.XXXXXL.value
            2131362473 -> TextSize.XXXXXXL.value
            else -> TextSize.M.value
        }
        // The unit is PX because getScaledHeight already returns pixels. Using an sp unit would
        // scale the value a second time by the font density.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledHeight(size))
    }

    /**
     * This returns whatever fragment currently sits in the nav host container, or null if the
     * container is empty.
     */
    fun getCurrentFragment(fragMgr: FragmentManager): Fragment? {
        return fragMgr.findFragmentById(R.id.nav_host_fragment)
    }

    fun addFragment(
        frag: Fragment,
        fragMgr: FragmentManager,
        @IdRes
        res: Int = R.id.nav_host_fragment
    ): Int {
        // The tag is frag.toString(). The transaction is not added to the back stack, so commit
        // returns a negative id.
        return fragMgr.beginTransaction().add(res, frag, frag.toString()).commit()
    }

    fun replaceFragment(
        frag: Fragment,
        fragMgr: FragmentManager,
        addToBackStack: Boolean = true,
        @IdRes
        res: Int = R.id.nav_host_fragment
    ) {
        // replace removes any fragment already in the container. When addToBackStack is false,
        // Back cannot bring the removed fragment back.
        fragMgr.beginTransaction().also {
            it.replace(res, frag, frag.toString())
            if(addToBackStack) it.addToBackStack(null)
        }.commit()
    }

    fun getScaledWidth(base: Float): Float {
        // Zero is returned as-is. Any other value is scaled proportionally: an instrument thumb of
        // 72 on a 1080 px width becomes 72 / 320 * 1080 = 243 px.
        return if(base != 0f) base / MAIN_VIEW_BASE_WIDTH * displayMetrics.widthPixels
        else base
    }

    fun getScaledHeight(base: Float): Float {
        // Height uses the 568 design height. For example, INSTRUMENT_BASE_HEIGHT 120 on a 1920 px
        // screen gives 120 / 568 * 1920 ≈ 405.6 px.
        return if(base != 0f) base / MAIN_VIEW_BASE_HEIGHT * displayMetrics.heightPixels.toFloat()
        else base
    }

    fun scaleTextViewSize(tv: TextView) {
        scaleTextSize(tv)
    }

    /**
     * The splash activity is started with flags set to 0, and then only the calling activity is
     * finished. Other activities in the task are left to their own lifecycle.
     */
    fun restartApp(activity: Activity) {
        Intent(activity, ActivitySplash::class.java).also {
            it.flags = 0
            activity.startActivity(it)
        }
        activity.finishAfterTransition()
    }

    fun createCornerRadius(
        color: Int,
        radius: Float = CORNER_RADIUS_8,
        radii: FloatArray? = null
    ): GradientDrawable {
        return GradientDrawable().also { gd ->
            gd.setColor(color)
            // If radii is given, it is applied as-is, with no scaling, and radius is ignored.
            // Otherwise radius is scaled by height, so the default 8 on a 1920 px screen gives
            // about 27 px.
            radii?.let { r ->
                gd.cornerRadii = r
            } ?: gd.setCornerRadius(getScaledHeight(radius))
        }
    }

    fun isConnectedToNetwork(activity: Activity): Boolean {
        val connMgr = activity.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // This is null when there is no active network, which makes the method return false.
        val networkInfo = connMgr.activeNetworkInfo

        return networkInfo != null && networkInfo.isConnected
    }

    fun showErrorAlert(
        activity: Activity,
        message: ErrorMessage,
        finishActivity: Boolean = false,
        intent: Intent? = null
    ): AlertDialog.Builder {
        // The dialog is already shown before the builder is returned. Calling show on the returned
        // builder creates a second dialog.
        val builder = AlertDialog.Builder(activity)
        builder.apply {
            // The dialog cannot be cancelled, so only OK closes it. The intent is started, and the
            // activity finished, only when finishActivity is true.
            setCancelable(false)
            setTitle(R.string.alert_title_error)
            setMessage(message.value)
            setPositiveButton(
                R.string.ok
            ) { _, _ ->
                if (finishActivity) {
                    intent?.also { activity.startActivity(it) }
                    activity.finish()
                }
            }
            show()
        }
        return builder
    }

    fun convertImageToBase64String(bm: Bitmap, resize: Boolean = true): String {
        return ByteArrayOutputStream().let {
            // With resize on, the image is stretched to 320x320 without keeping its aspect ratio.
            // PNG is lossless, so the quality argument has no effect. Base64.DEFAULT wraps the
            // output with line breaks.
            val img = if (resize) Bitmap.createScaledBitmap(bm, BASE64_IMAGE_LENGTH, BASE64_IMAGE_LENGTH, false) else bm
            img.compress(Bitmap.CompressFormat.PNG, QUALITY_100, it)
            val byteArray = it.toByteArray()
            return@let Base64.encodeToString(byteArray, Base64.DEFAULT)
        }
    }

    /**
     * A null activity, or a service that is not an InputMethodManager, makes this method do
     * nothing.
     */
    fun hideKeyboard(activity: Activity?) {
        (activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager)?.also {
            it.hideSoftInputFromWindow(
                activity.window?.decorView?.windowToken,
                0
            )
        }
    }

    /**
     * This returns at once and does the work on GlobalScope, which is not tied to any screen
     * lifecycle. Only instruments that are neither registered nor marked register-later are sent,
     * one request at a time. PPDataModel.userID and authToken must be set, because their !! sits
     * outside the try.
     */
    fun registAllInstruments(analyticsEvent: String) {
        GlobalScope.launch {
            // The date is formatted once per call as MM/dd/yyyy with the US locale, so every
            // instrument in one batch is sent with the same date.
            val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
            val calendar = Calendar.getInstance()
            val date = simpleDateFormat.format(calendar.time)

            val instruments = PPDataModel.instrumentList
            val instrumentsUnregistered = instruments.filterNot { it.isRegistered || it.isRegisterLater }
            for (instrument in instrumentsUnregistered) {
                val jsonStr = getProductRegistrationJsonParams(
                    PPDataModel.userID!!,
                    PPDataModel.authToken!!,
                    instrument.id,
                    instrument.modelNumber,
                    date,
                    instrument.purchaseLoc,
                    instrument.stockClass
                )
                val jsonBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jsonStr
                )
                val registerProductAPI = APIRequestFactory.productRegistrationAPI
                val deferredResponse = registerProductAPI.registerProductAsync(parameters = jsonBody)

                try {
                    val response = deferredResponse.await()
                    if (response.isSuccessful) {
                        Log.d(LOG_TAG, response.body().toString())
                        val body = response.body()
                        // Only a body status of "OK" marks the instrument and fires the success
                        // events. A successful HTTP response with any other status is only logged.
                        if (body?.status == "OK") {
                            instrument.isRegistered = true
                            // The list is written back to PPDataModel after the item is mutated,
                            // so the property setter runs with the updated flag.
                            PPDataModel.instrumentList = instruments
                            analyticsAPIAccessor.trackUserAction(
                                analyticsEvent,
                                instrument.modelNumber
                            )

                            analyticsAPIAccessor.trackUserAction(
                                EventMyAccount_Product,
                                instrument.modelNumber
                            )

                            // The page-view label depends only on whether the caller passed
                            // EventwindowA0_products.
                            val pageLabel = if(analyticsEvent == EventwindowA0_products) {
                                "Model_registered_LoggedIn"
                            } else {
                                "Model_registered_SignInOK"
                            }
                            analyticsAPIAccessor.trackUserAction(
                                EventPlayerPort_PageView,
                                pageLabel)
                            // The instance is nullable, so this event is skipped when it is null.
                            AdjustSDKAccesor.instance?.logEventRegistMyAccount(instrument.modelNumber)
                        }
                    } else {
                        // If there is no error body, toString turns the null into the text "null",
                        // which is what gets tracked and logged.
                        val errorContent = response.errorBody()?.string().toString()
                        analyticsAPIAccessor.trackUserAction(
                            EventMyAccount_Error,
                            errorContent
                        )
                        Log.d(LOG_TAG, errorContent)
                    }
                } catch (e: Exception) {
                    // Exceptions from await are caught per instrument, so one failure does not
                    // stop the rest of the loop.
                    analyticsAPIAccessor.trackUserAction(EventMyAccount_Error, e.toString())
                    Log.d(LOG_TAG, e.toString())
                }
            }
        }
    }

    /**
     * Suffixes are always built from the base name, not from the last attempt. If "guide" and
     * "guide_1" exist in manualsDirFiles, the result is "guide_2". Extensions are ignored when
     * comparing names.
     */
    fun getManualFilename(baseFilename: String): String {
        var filename = baseFilename
        var i = 1
        while (PPDataModel.manualsDirFiles.find { it.nameWithoutExtension == filename } != null) {
            filename = baseFilename + "_" + i.toString()
            i++
        }
        return filename
    }

    /**
     * zoomedRect holds fractions from 0 to 1 of the source size. For a 1000x800 bitmap and the
     * rect (0.1, 0.25, 0.6, 0.75), this gives left 100, top 200, and a crop of 500x400. Edges are
     * truncated by toInt. createBitmap throws if the area falls outside the bitmap or is empty.
     */
    fun getCroppedImage(srcBmp: Bitmap, zoomedRect: RectF): Bitmap {
        val left = (zoomedRect.left * srcBmp.width).toInt()
        val right = (zoomedRect.right * srcBmp.width).toInt()
        val top = (zoomedRect.top * srcBmp.height).toInt()
        val bottom = (zoomedRect.bottom * srcBmp.height).toInt()

        val width = right - left
        val height = bottom - top

        return Bitmap.createBitmap(srcBmp, left, top, width, height)
    }

    fun decodeSampledBitmapFromFile(
        imagePath: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        return BitmapFactory.Options().run {
            inJustDecodeBounds = true

            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and does
            // not allocate pixels.
            BitmapFactory.decodeFile(imagePath, this)

            // Calculate inSampleSize
            inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight, true)

            // Decode bitmap with inSampleSize set
            inJustDecodeBounds = false

            // The second decode uses the sample size computed in trimming mode, so the result may
            // be smaller than requested in one dimension.
            BitmapFactory.decodeFile(imagePath, this)
        }
    }

    fun decodeSampledBitmapFromResource(
        res: Resources,
        resId: Int,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        return BitmapFactory.Options().run {
            inJustDecodeBounds = true
            // This is the bounds-only pass for the resource. It is needed so calculateInSampleSize
            // can read outHeight and outWidth.
            BitmapFactory.decodeResource(res, resId, this)

            // Calculate inSampleSize
            inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            inJustDecodeBounds = false
            // The resource path uses the default, non-trimming mode, so both decoded sides stay at
            // least as large as requested.
            BitmapFactory.decodeResource(res, resId, this)
        }
    }

    /**
     * The result is always a power of two. For a 4000x3000 image and a 1000x1000 request, the
     * normal mode stops at 2 and decodes to 2000x1500. Trimming mode continues while either half
     * still reaches the request, so it returns 4 and decodes to 1000x750.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int,
        forTrimming: Boolean = false
    ): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // An image that already fits within both requested dimensions keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate a power of 2 inSampleSize. For trimming, keep doubling while either
            // half dimension still reaches the requested size; otherwise take the largest value
            // that keeps both height and width larger than the requested height and width.
            if(forTrimming){
                while ((halfHeight / inSampleSize) >= reqHeight
                    || (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2
                }
            }else{
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2
                }
            }
        }

        return inSampleSize
    }

    fun isAvailableLocale(): Boolean {
        val locale = Locale.getDefault()
        // This is exact equality, so only en_US passes. Locales such as en_GB or es_US, or en_US
        // with an added variant, return false.
        return locale.equals(Locale.US)
    }

    fun rotateBitmap(source: Bitmap, angle: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // The rotation is applied with filtering. At 90 or 270 degrees, the width and height of
        // the returned bitmap are swapped.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    fun playCameraShutterSound(activity: Activity) {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The sound plays only in normal ringer mode. Silent and vibrate modes skip it.
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            cameraShutterSound.play(CAMERA_SHUTTER_SOUND_NAME)
        }
    }

    fun convertDpToPixel(dp: Float): Int {
        // densityDpi is divided as a float and then rounded. For example, 16 dp at 480 dpi gives
        // 16 * 3 = 48 px.
        return Math.round(dp * (displayMetrics.densityDpi / DENSITY_MEDIUM))
    }

    // endregion
}
