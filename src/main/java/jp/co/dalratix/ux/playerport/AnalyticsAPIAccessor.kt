/*
 * Logs Firebase Analytics events with two string parameters. category_id is built fresh at each
 * call from the current UTC time, fixed literals and the Android release. label is the caller's
 * text, reshaped according to the event name. The Firebase instance is taken at construction from
 * GlobalApplication.instance, so an accessor must not be created before the application's onCreate
 * has run.
 */
package jp.co.dalratix.ux.playerport

import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AnalyticsAPIAccessor {

    private val firebaseAnalytics : FirebaseAnalytics = FirebaseAnalytics.getInstance(GlobalApplication.instance!!.applicationContext)


    fun setEnable(flag : Boolean)  {
        firebaseAnalytics.setAnalyticsCollectionEnabled(flag)


    }

    fun trackUserAction(event: String, label: String) {

        val categoryID = getCommonID()

        val bundle = Bundle()
        bundle.putString("category_id", categoryID)
        bundle.putString("label", getEventLabel(event, label))
        firebaseAnalytics.logEvent(event, bundle)
    }

    private fun getCommonID(): String {

        // 日時部分
        val date = Date()
        // The 'Z' is literal text, so the time is formatted in UTC; the locale is the device's.
        val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        val formatDate = timeFormat.format(date)

        // Pieces are joined as timestamp, ", ", the fixed literal, ", Android" directly followed
        // by the release with no space, then ", 0".
        val sb = StringBuilder()
        sb.append(formatDate)

        sb.append(", ")
        sb.append("2.0.3")

        sb.append(", Android")
        sb.append(Build.VERSION.RELEASE)

        sb.append(", ")
        sb.append("0")

        return sb.toString()
    }

    private fun getEventLabel(event: String, label: String): String {
        when (event) {
            // Several event names share one wrapper, so a label "X" for any of these becomes
            // "MODEL[X]".
            EventwindowC5_products,
            EventwindowC2_products,
            EventwindowB7_OK,
            EventwindowA0_products,
            EventwindowB7_products-> return "MODEL[" + label + "]"

            // These labels must be integer text or parseInt throws NumberFormatException, and the
            // round trip normalises them, so "007" is logged as "7" and "+5" as "5".
            EventTunerTime_X,
            EventwindowJ2_X,
            EventwindowD2_X,
            EventwindowG2_X,
            EventwindowI5_X,
            EventwindowI2_X,
            EventwindowI3_X-> return Integer.toString(Integer.parseInt(label))

            EventwindowJ1_FaqSelect-> return "ARTICLE[$label]"

            EventwindowJ1_search-> return "WORD[$label]"

            EventwindowD1_TipsSelect-> return "URL[$label]"

            EventwindowB7_error -> return "ERROR[$label]"

            EventwindowB4_product,
            EventwindowB4_serial -> return "RESULT[" + label + "]"
        }

        // Events not matched above keep their label unchanged.
        return label

    }
}
