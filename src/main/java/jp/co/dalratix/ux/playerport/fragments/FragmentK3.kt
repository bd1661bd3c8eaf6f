/*
 * Shows a thank-you screen that closes the host activity when the exit button is tapped or when a
 * timed close fires. Views are looked up and styled once the activity exists, and a page view is
 * tracked on each start. The timed close is posted on each resume and cancelled on each pause, so
 * it fires only if the fragment stays resumed for the whole delay.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R

class FragmentK3 : Fragment() {
    private val analyticsAPIAccessor = AnalyticsAPIAccessor()
    /**
     * A Handler made with no arguments is bound to the looper of the thread that constructs the
     * fragment; it carries only the delayed close posted in onResume.
     */
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_k3, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val title: TextView = requireView().findViewById(R.id.txt_title_k3)
        Helper.scaleTextViewSize(title)

        val thanksMsg1: TextView = requireView().findViewById(R.id.txt_thanks_message1_k3)
        Helper.scaleTextViewSize(thanksMsg1)

        val thanksMsg2: TextView = requireView().findViewById(R.id.txt_thanks_message2_k3)
        Helper.scaleTextViewSize(thanksMsg2)

        val innerView: ConstraintLayout = requireView().findViewById(R.id.inner_view)
        innerView.background = Helper.createCornerRadius(ContextCompat.getColor(requireActivity(), R.color.gray3), Helper.CORNER_RADIUS_12, null)

        val btnExit: Button = requireView().findViewById(R.id.btn_exit_k3)
        btnExit.setOnClickListener {
            // If the fragment is already detached, activity is null and the tap does nothing.
            activity?.finishAfterTransition()
        }
    }

    override fun onStart() {
        super.onStart()
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Suggestion_posted_open")
    }

    override fun onResume() {
        super.onResume()
        // This timer and the exit button end the activity the same way, and the delay starts again
        // from zero on every resume.
        handler.postDelayed({ activity?.finishAfterTransition() }, Helper.DURATION_2_SEC)
    }

    override fun onPause() {
        super.onPause()
        // the next resume posts the close again, counting from then
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        @JvmStatic
        fun newInstance(): FragmentK3 {
            return FragmentK3()
        }
    }
}
