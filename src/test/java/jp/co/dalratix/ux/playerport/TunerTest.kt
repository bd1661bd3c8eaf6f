/*
 * Tests the tuner with microphone samples the test generates: a sine whose frequency it can change
 * while the tuner runs. openTuner goes from home through the microphone permission request to the
 * activity that follows. With the permission granted, the test checks the shown note and the lit
 * lamp for several tones, then moves A4 with the plus button. With it refused, it checks the
 * caution alert.
 */
package jp.co.dalratix.ux.playerport

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.platform.app.InstrumentationRegistry
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.FragmentTunerCautionAlert
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class TunerTest {
    /**
     * Written by the test thread and read by whichever thread reads the microphone, hence
     * volatile.
     */
    @Volatile
    private var tone = 440.0
    /**
     * Kept across reads so the sine continues without a jump from one block to the next.
     */
    private var phase = 0.0

    /** Taps the home screen's tuner button, which asks for the microphone, and answers as the user does. */
    private fun openTuner(granted: Boolean): ActivityTuner {
        val home = home()
        click(home, R.id.btn_tuner_a4)
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(5, request.requestCode)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Granting in the application before delivering the result lets later permission checks
        // see it granted.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        home.onRequestPermissionsResult(5, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // The refused test follows this tuner on to the caution alert, so home opens ActivityTuner
        // in both cases.
        return follow(home)
    }

    @Test
    fun tonesShowNoteAndLampsAndCalibrationMovesA4() {
        // The microphone hears a sine at `tone`, a block at a time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) {
                    data[offset + i] = (8000 * sin(phase)).toInt().toShort()
                    // The phase steps by 2π·tone/SamplingRate per sample and wraps at 2π to stay
                    // small.
                    phase = (phase + 2 * PI * tone / SamplingRate) % (2 * PI)
                }
                Thread.sleep(5)
                return size
            }
        })
        val tuner = openTuner(granted = true)
        val lamps = listOf(R.id.view_lamp_low_tuner, R.id.view_lamp_mid_low_tuner, R.id.view_lamp_in_tune_tuner,
            R.id.view_lamp_mid_high_tuner, R.id.view_lamp_high_tuner)
        val off = ContextCompat.getColor(tuner, R.color.gray7)
        fun shows(hz: Double, lamp: Int?, note: String = "A4") {
            tone = hz
            waitUntil {
                tuner.findViewById<TextView>(R.id.txt_note_tuner).text == note &&
                    lamps.filter { (tuner.findViewById<View>(it).background as ColorDrawable).color != off } == listOfNotNull(lamp)
            }
        }
        shows(440.0, R.id.view_lamp_in_tune_tuner)
        // With A4 at 440 Hz, +6 Hz lights the high lamp, -6 Hz the low one and +2 Hz the mid-high
        // one.
        shows(446.0, R.id.view_lamp_high_tuner)
        shows(434.0, R.id.view_lamp_low_tuner)
        shows(442.0, R.id.view_lamp_mid_high_tuner)
        // 112 Hz lies below C3, the lowest note shown: no note and no lamp, as for silence.
        shows(112.0, null, tuner.getString(R.string.activity_tuner_no_note))

        repeat(2) { click(tuner, R.id.btn_plus_tuner) }
        // 440 Hz was in tune before and 442 Hz is after two clicks, so each click raises A4 by 1
        // Hz.
        shows(442.0, R.id.view_lamp_in_tune_tuner)
        repeat(40) { click(tuner, R.id.btn_plus_tuner) }
        // 42 clicks from 440 would pass 480; the test expects the calibration to stay at 480.
        assertEquals(480, PPDataModel.tunerCalibration)
        assertTrue(tuner.findViewById<TextView>(R.id.txt_calibration_tuner).text.contains("480"))
        // The next start keeps it.
        GlobalApplication.instance!!.initialize()
        assertEquals(480, PPDataModel.tunerCalibration)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tuner)
    }

    @Test
    fun refusedMicrophoneShowsCautionAlertThatOkCloses() {
        val alert = follow<ActivityTunerCautionAlert>(openTuner(granted = false))
        assertTrue(top(alert) is FragmentTunerCautionAlert)
        click(alert, R.id.btn_ok_c6)
        assertTrue(alert.isFinishing)
    }
}
