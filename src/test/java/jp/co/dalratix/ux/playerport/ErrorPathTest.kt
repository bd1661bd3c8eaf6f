package jp.co.dalratix.ux.playerport

import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import jp.co.dalratix.ux.playerport.Helper.ErrorMessage
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.data.modelNumberList
import jp.co.dalratix.ux.playerport.fragments.FragmentB1
import jp.co.dalratix.ux.playerport.fragments.FragmentB2
import jp.co.dalratix.ux.playerport.fragments.FragmentB6
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Offline, web services down, recognition failing, registration refused. */
@RunWith(RobolectricTestRunner::class)
class ErrorPathTest {
    /** The app points at a stand-in server that has stopped: its port is closed. */
    @Before
    fun serverDown() {
        GlobalApplication.instance?.initialize()
        startServer().stop()
    }

    private fun alert() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun signInOfflineOrServerDownAlertsAndStaysSignedOut() {
        val c = Robolectric.buildActivity(ActivitySceneC::class.java).setup().get()
        c.findViewById<EditText>(R.id.editText_login_email).setText("ann@example.com")
        c.findViewById<EditText>(R.id.editText_login_password).setText("secret1")
        val manager = c.getSystemService(ConnectivityManager::class.java)
        val online = manager.activeNetworkInfo
        val network = shadowOf(manager)
        network.setActiveNetworkInfo(null)
        click(c, R.id.btn_sign_in)
        assertEquals(c.getString(ErrorMessage.NETWORK_CONNECTION.value), alert())

        network.setActiveNetworkInfo(online)
        click(c, R.id.btn_sign_in)
        waitUntil { c.findViewById<View>(R.id.btn_sign_in).isEnabled }
        // a refused connection is no timeout: the app's unexpected-error alert
        assertEquals(c.getString(ErrorMessage.UNEXPECTED.value), alert())
        assertFalse(PPDataModel.isSignedIn || c.operationInProgress || c.isFinishing)
    }

    @Test
    fun failedRecognitionAlertsThenShowsNoResultAndAllowsRetry() {
        val server = startServer()
        val b = Robolectric.buildActivity(ActivitySceneB::class.java).setup().get()
        // a scan with a result, then one that fails: the earlier result must not show again
        click(b, R.id.btn_camera_shutter_b1)
        waitUntil { top(b) is FragmentB2 }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        click(b, R.id.btn_try_again_b2)
        server.stop()
        click(b, R.id.btn_camera_shutter_b1)
        waitUntil { top(b) is FragmentB2 }
        assertEquals(b.getString(ErrorMessage.UNEXPECTED.value), alert())
        val noResult = b.getString(R.string.txt_no_result)
        assertEquals(List(2) { listOf(noResult) }, listOf(R.id.rv_category1, R.id.rv_category2).map { id ->
            b.findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.txt_category).text.toString() } }
        })
        click(b, R.id.btn_try_again_b2)
        assertTrue(top(b) is FragmentB1)
    }

    @Test
    fun refusedRegistrationKeepsInstrumentUnregistered() {
        val server = startServer()
        PPDataModel.userID = "100001"
        PPDataModel.authToken = "never issued"
        PPDataModel.isSignedIn = true
        val b = Robolectric.buildActivity(ActivitySceneB::class.java).setup().get()
        Helper.replaceFragment(FragmentB6.newInstance(Helper.DEFAULT_SERIES_NAME, modelNumberList.first()), b.supportFragmentManager)
        waitUntil { top(b) is FragmentB6 }
        listOf(R.id.btn_product_type_used, R.id.btn_purchase_source_other, R.id.btn_ok_b6).forEach { click(b, it) }
        waitUntil { PPDataModel.instrumentList.isNotEmpty() }
        val instrument = PPDataModel.instrumentList.single()
        assertFalse(instrument.isRegistered || instrument.isRegisterLater)
        assertTrue(server.registrations.isEmpty())
        assertEquals(ActivitySceneD::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        server.stop()
    }
}
