package jp.co.dalratix.ux.playerport

import android.Manifest
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.Calendar
import jp.co.dalratix.ux.playerport.data.PPDataModel
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import pub.devrel.easypermissions.EasyPermissions

const val kMicChannel = 0
const val SamplingRate = 44100
const val SamplingSize = 1024

/**
 * Lamp thresholds sit symmetrically at ±3 and ±10 around zero.
 */
const val LEDLampHigh = 10
const val LEDLampMidHigh = 3

const val LEDLampLow = -10
const val LEDLampMidLow = -3

const val MinOutputNote = 48
const val MaxOutputNote = 84
const val MaxFreqCalib = 480
const val MinFreqCalib = 410

/**
 * Tuner screen: listens to the microphone, shows the nearest note and lights one of five lamps by
 * its deviation in cents. The minus and plus buttons move the calibration (the frequency of
 * PPDataModel.tunerNote) by 1 Hz.
 */
class ActivityTuner : AppCompatActivity() {

    private val analyticsAPIAccessor = AnalyticsAPIAccessor()
    private lateinit var startDate: Calendar
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    @Volatile
    private var isRecording = false

    private val noteNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    // Low, mid-low, in tune, mid-high, high
    private val lampIDs = intArrayOf(
        R.id.view_lamp_low_tuner,
        R.id.view_lamp_mid_low_tuner,
        R.id.view_lamp_in_tune_tuner,
        R.id.view_lamp_mid_high_tuner,
        R.id.view_lamp_high_tuner
    )
    private val lampColors = intArrayOf(R.color.gray3, R.color.ppYellow, R.color.ppGreen, R.color.ppYellow, R.color.gray3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tuner)

        // A restored instance is not rebuilt here; the whole app restarts instead.
        if (savedInstanceState != null) {
            Helper.restartApp(this)
            return
        }

        if (!PPDataModel.isTunerViewVisited) {
            PPDataModel.isTunerViewVisited = true
        }
        // The caution alert is shown at most once a visit.
        PPDataModel.isShowTunerCautionAlert = false

        val txtCalibration = findViewById<TextView>(R.id.txt_calibration_tuner)
        Helper.scaleTextViewSize(txtCalibration)
        showCalibration()
        showPitch(-1, -1)

        val btnMinus = findViewById<Button>(R.id.btn_minus_tuner)
        Helper.scaleTextViewSize(btnMinus)
        btnMinus.setOnClickListener { changeCalibration(-1) }

        val btnPlus = findViewById<Button>(R.id.btn_plus_tuner)
        Helper.scaleTextViewSize(btnPlus)
        btnPlus.setOnClickListener { changeCalibration(1) }

        val btnClose = findViewById<Button>(R.id.btn_close_tuner)
        Helper.scaleTextViewSize(btnClose)
        btnClose.setOnClickListener { finish() }
    }

    override fun onStart() {
        super.onStart()
        // store start time for close event logged in onStop
        startDate = Calendar.getInstance()
    }

    override fun onResume() {
        super.onResume()
        if (!isFinishing) {
            startRecording()
        }
    }

    override fun onPause() {
        super.onPause()
        stopRecording()
    }

    override fun onStop() {
        super.onStop()
        // Whole seconds, truncated by integer division.
        val duration = (Calendar.getInstance().timeInMillis - startDate.timeInMillis) / 1000
        analyticsAPIAccessor.trackUserAction(EventTunerTime_X, "$duration")
    }

    override fun finish() {
        super.finish()
        // Must come after super.finish() so it replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun changeCalibration(step: Int) {
        val calibration = PPDataModel.tunerCalibration + step
        if (calibration < MinFreqCalib || calibration > MaxFreqCalib) {
            return
        }
        PPDataModel.tunerCalibration = calibration
        showCalibration()
        analyticsAPIAccessor.trackUserAction(EventTunerCalibration_X, "$calibration")
    }

    private fun showCalibration() {
        val txtCalibration = findViewById<TextView>(R.id.txt_calibration_tuner)
        txtCalibration.text = getString(R.string.activity_tuner_calibration, PPDataModel.tunerCalibration)
    }

    /**
     * Shows the note (-1 for none) and lights the lamp at index lamp (-1 for none).
     */
    private fun showPitch(note: Int, lamp: Int) {
        val txtNote = findViewById<TextView>(R.id.txt_note_tuner)
        txtNote.text = if (note < 0) getString(R.string.activity_tuner_no_note) else noteNames[note % 12] + (note / 12 - 1)
        for (index in lampIDs.indices) {
            val color = if (index == lamp) lampColors[index] else R.color.gray7
            findViewById<View>(lampIDs[index]).setBackgroundColor(ContextCompat.getColor(this, color))
        }
    }

    private fun startRecording() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            showCautionAlert()
            return
        }
        val bufferSize = max(
            AudioRecord.getMinBufferSize(SamplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            SamplingSize * 2
        )
        // kMicChannel is the audio source: 0 is MediaRecorder.AudioSource.DEFAULT.
        val record = try {
            AudioRecord(kMicChannel, SamplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        } catch (e: Exception) {
            Log.d(Helper.LOG_TAG, e.toString())
            null
        }
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            showCautionAlert()
            return
        }
        try {
            record.startRecording()
        } catch (e: Exception) {
            Log.d(Helper.LOG_TAG, e.toString())
        }
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            showCautionAlert()
            return
        }
        audioRecord = record
        isRecording = true
        recordingThread = Thread { readAudio(record) }.also { it.start() }
    }

    private fun stopRecording() {
        isRecording = false
        audioRecord?.stop()
        recordingThread?.join()
        recordingThread = null
        audioRecord?.release()
        audioRecord = null
    }

    private fun showCautionAlert() {
        if (PPDataModel.isShowTunerCautionAlert) {
            return
        }
        PPDataModel.isShowTunerCautionAlert = true
        startActivity(Intent(this, ActivityTunerCautionAlert::class.java))
    }

    /**
     * Runs on the recording thread. The screen is updated only when the note or the lamp changes.
     */
    private fun readAudio(record: AudioRecord) {
        val samples = ShortArray(SamplingSize)
        var shown: Pair<Int, Int>? = null
        while (isRecording) {
            val count = record.read(samples, 0, SamplingSize)
            if (count <= 0) {
                continue
            }
            val frequency = findFrequency(samples.copyOf(count))
            var note = -1
            var lamp = -1
            if (frequency > 0) {
                val exactNote = PPDataModel.tunerNote + 12 * log2(frequency / PPDataModel.tunerCalibration)
                val nearest = exactNote.roundToInt()
                // A note outside the output range shows as silence.
                if (nearest in MinOutputNote..MaxOutputNote) {
                    note = nearest
                    val cents = (exactNote - note) * 100
                    lamp = when {
                        cents <= LEDLampLow -> 0
                        cents <= LEDLampMidLow -> 1
                        cents >= LEDLampHigh -> 4
                        cents >= LEDLampMidHigh -> 3
                        else -> 2
                    }
                }
            }
            if (shown != Pair(note, lamp)) {
                shown = Pair(note, lamp)
                runOnUiThread { showPitch(note, lamp) }
            }
        }
    }

    companion object {
        // Reads quieter than this RMS count as silence.
        private const val SilenceRMS = 300.0

        /**
         * The fundamental frequency in Hz of the samples (taken at SamplingRate), or 0 for silence
         * or no clear period. Normalised autocorrelation over lags up to half the samples: the
         * first lobe peak reaching 0.9 of the highest one is the period, refined by a parabola
         * through the peak and its neighbours.
         */
        fun findFrequency(samples: ShortArray): Double {
            val n = samples.size
            if (n == 0) {
                return 0.0
            }
            var sumSquares = 0.0
            for (s in samples) {
                sumSquares += s.toDouble() * s
            }
            if (sqrt(sumSquares / n) < SilenceRMS) {
                return 0.0
            }

            val maxLag = n / 2
            val nsdf = DoubleArray(maxLag + 1)
            for (lag in 0..maxLag) {
                var acf = 0.0
                var energy = 0.0
                for (i in 0 until n - lag) {
                    val a = samples[i].toDouble()
                    val b = samples[i + lag].toDouble()
                    acf += a * b
                    energy += a * a + b * b
                }
                nsdf[lag] = if (energy > 0) 2 * acf / energy else 0.0
            }

            // Skip the lobe around lag 0, then take the highest point of each positive lobe.
            var lag = 1
            while (lag < maxLag && nsdf[lag] > 0) {
                lag++
            }
            val peaks = ArrayList<Int>()
            var best = -1
            while (lag < maxLag) {
                if (nsdf[lag] > 0) {
                    if (best < 0 || nsdf[lag] > nsdf[best]) {
                        best = lag
                    }
                } else if (best >= 0) {
                    peaks.add(best)
                    best = -1
                }
                lag++
            }
            // A lobe cut off at maxLag counts only if its highest point lies before the end.
            if (best >= 0 && best < maxLag - 1) {
                peaks.add(best)
            }
            if (peaks.isEmpty()) {
                return 0.0
            }

            val highest = peaks.maxOf { nsdf[it] }
            val peak = peaks.first { nsdf[it] >= 0.9 * highest }
            val left = nsdf[peak - 1]
            val centre = nsdf[peak]
            val right = nsdf[peak + 1]
            val denominator = left - 2 * centre + right
            val shift = if (denominator != 0.0) 0.5 * (left - right) / denominator else 0.0
            return SamplingRate / (peak + shift)
        }
    }
}
