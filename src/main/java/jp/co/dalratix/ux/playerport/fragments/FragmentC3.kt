/*
 * Shows a privacy-agreement step: it inflates fragment_c3, passes its texts and buttons to
 * Helper.scaleTextViewSize, paints their backgrounds and wires click handlers once the view
 * exists. The back, privacy-description and both age buttons send the clicked View to the host
 * activity through OnFragmentInteractionListener, so the host tells them apart by view id. The
 * check-box button calls agreeTerms instead. agreeTerms flips a check-mark image and makes both
 * age buttons enabled and fully opaque only while the mark is visible. The host must implement the
 * listener or onAttach throws, and onStart logs a page-view event on every start.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R

class FragmentC3 : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach; the click handlers use a safe call, so a click
     * arriving while detached is dropped.
     */
    private var listener: OnFragmentInteractionListener? = null

    private val analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_c3, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Runs after onCreateView, so requireView() returns the inflated layout here; styling and
     * listeners are applied again on each new view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scale text and clickable view
        val interactives = listOf(
            requireView().findViewById<TextView>(R.id.txt_title_c3),
            requireView().findViewById<TextView>(R.id.txt_privacy_title_c3),
            requireView().findViewById<TextView>(R.id.txt_privacy_desc_c3),
            requireView().findViewById<TextView>(R.id.txt_privacy_agree_c3),
            requireView().findViewById<TextView>(R.id.btn_over_18),
            requireView().findViewById<TextView>(R.id.btn_under_18)
        )
        for (interactive in interactives) Helper.scaleTextViewSize(interactive)

        // The inner panel gets a gray3 fill with CORNER_RADIUS_12, while the two age buttons below
        // get a 0f radius and so square corners.
        requireView().findViewById<ConstraintLayout>(R.id.inner_view)
            .background = Helper.createCornerRadius(
                ContextCompat.getColor(requireActivity(), R.color.gray3), // color
                Helper.CORNER_RADIUS_12, // radius X
                null)
        requireView().findViewById<Button>(R.id.btn_privacy_checkBox_c3)
            .background = Helper.createCornerRadius(Color.WHITE, // color
                Helper.CORNER_RADIUS_2, // radius X
                null)
        requireView().findViewById<Button>(R.id.btn_over_18)
            .background = Helper.createCornerRadius(ContextCompat.getColor(requireActivity(), R.color.ppGreen), // color
            0f, // radius X
            null)
        requireView().findViewById<Button>(R.id.btn_under_18)
            .background = Helper.createCornerRadius(ContextCompat.getColor(requireActivity(), R.color.gray7), // color
            0f, // radius X
            null)

        // Fragment specific listener
        requireView().findViewById<Button>(R.id.btn_back_c3).setOnClickListener { btn: View ->
            listener?.onClick(btn)
        }

        requireView().findViewById<Button>(R.id.btn_privacy_desc_c3).setOnClickListener { btn: View ->
            listener?.onClick(btn)
        }

        // Unlike the other buttons, this click stays inside the fragment and only changes local
        // view state.
        requireView().findViewById<Button>(R.id.btn_privacy_checkBox_c3).setOnClickListener {
            agreeTerms()
        }

        requireView().findViewById<Button>(R.id.btn_over_18).setOnClickListener { btn: View ->
            // forward the result through listener to activity
            listener?.onClick(btn)
        }
        requireView().findViewById<Button>(R.id.btn_under_18).setOnClickListener { btn: View ->
            // forward the result through listener to activity
            listener?.onClick(btn)
        }
    }

    override fun onStart() {
        super.onStart()

        analyticsAPIAccessor.trackUserAction(
            EventPlayerPort_PageView, "Account_PP_open")
    }

    /**
     * If the mark is VISIBLE it becomes INVISIBLE; any other state, GONE included, becomes
     * VISIBLE. The new visibility is then read back. A first tap on an invisible mark gives
     * isEnable = true, alpha ALPHA_1 and enabled age buttons; a second tap gives ALPHA_0_4 and
     * disabled buttons.
     */
    private fun agreeTerms() {
        val isCheckMarkOn = (requireView().findViewById<ImageView>(R.id.img_privacy_checkMark_c3).visibility == View.VISIBLE) // Is visible now
        requireView().findViewById<ImageView>(R.id.img_privacy_checkMark_c3).visibility = if (isCheckMarkOn) View.INVISIBLE else View.VISIBLE

        val isEnable = (requireView().findViewById<ImageView>(R.id.img_privacy_checkMark_c3).visibility == View.VISIBLE) // Is visible after click
        // Toggle the state of both age buttons and their alpha
        requireView().findViewById<Button>(R.id.btn_over_18).alpha = if (isEnable) Helper.ALPHA_1 else Helper.ALPHA_0_4
        requireView().findViewById<Button>(R.id.btn_over_18).isEnabled = isEnable
        // The under-18 button copies its alpha and enabled state from the over-18 button. These
        // two lines must stay after the over-18 lines, or they would copy the previous state.
        requireView().findViewById<Button>(R.id.btn_under_18).alpha = requireView().findViewById<Button>(R.id.btn_over_18).alpha
        requireView().findViewById<Button>(R.id.btn_under_18).isEnabled = requireView().findViewById<Button>(R.id.btn_over_18).isEnabled
    }

    /**
     * Implemented by the host activity; every forwarded click, from any of the four buttons,
     * arrives through this single method.
     */
    interface OnFragmentInteractionListener {
        fun onClick(v: View)
    }

    companion object {
        @JvmStatic
        fun newInstance(): FragmentC3 = FragmentC3()
    }
}
