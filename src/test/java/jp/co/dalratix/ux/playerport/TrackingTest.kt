/*
 * Checks that the data-sending switch on the settings page turns both analytics and Adjust events
 * off and back on, and that the off state holds after a new initialize. It counts the lines each
 * one leaves in the Robolectric log.
 */
package jp.co.dalratix.ux.playerport

import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.FragmentI4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /** Sends one analytics and one Adjust event; gives how many of each reached the log. */
    private fun sent(): Pair<Int, Int> {
        // Clearing first makes the counts those of this call alone: 1 to 1 while sending, 0 to 0
        // while not.
        ShadowLog.clear()
        AnalyticsAPIAccessor().trackUserAction(EventPlayerPort_PageView, "Setting_open")
        AdjustSDKAccesor.instance!!.logEventLogin("1")
        return ShadowLog.getLogsForTag("FirebaseAnalytics").size to ShadowLog.getLogsForTag("Adjust").size
    }

    @Test
    fun dataSendingSwitchTurnsTrackingOffAndOn() {
        val a = home()
        click(a, R.id.btn_settings_a4)
        click(a, R.id.btn_settings_settings)
        // The settings entry opens ActivityWebView showing FragmentI4, which holds the switch.
        val w = follow<ActivityWebView>(a)
        assertTrue(w.supportFragmentManager.findFragmentById(R.id.content_view) is FragmentI4)
        assertEquals(1 to 1, sent())

        click(w, R.id.sw_allow_send_data)
        assertEquals(false, PPDataModel.useAnalytics)
        assertEquals(0 to 0, sent())
        // The next start keeps it off.
        GlobalApplication.instance!!.initialize()
        assertEquals(0 to 0, sent())

        click(w, R.id.sw_allow_send_data)
        assertEquals(true, PPDataModel.useAnalytics)
        assertEquals(1 to 1, sent())
    }
}
