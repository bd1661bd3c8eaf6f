/*
 * Shows the sign-up success screen that FragmentC5 swaps in after a new registration. It inflates
 * fragment_c6, scales its title, messages and OK button, and paints a gray rounded panel and a
 * green square button. OK clicks go to the host activity through OnFragmentInteractionListener.
 * The host must implement that listener or onAttach throws, and onStart logs a page-view event on
 * every start.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Context
import android.os.Bundle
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

class FragmentC6 : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach; the OK handler uses a safe call, so a click while
     * detached is ignored.
     */
    private var listener: OnFragmentInteractionListener? = null

    private val analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_c6, container, false)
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
     * requireView() is valid here because the layout was inflated in onCreateView; the listener is
     * attached again on each new view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scale text and clickable view
        val interactives = listOf(
            requireView().findViewById<TextView>(R.id.txt_title_c6),
            requireView().findViewById<TextView>(R.id.txt_success),
            requireView().findViewById<TextView>(R.id.txt_account_registered),
            requireView().findViewById<TextView>(R.id.btn_ok_c6)
        )
        for (interactive in interactives) Helper.scaleTextViewSize(interactive)

        requireView().findViewById<ConstraintLayout>(R.id.inner_view)
            .background = Helper.createCornerRadius(
                ContextCompat.getColor(requireActivity(), R.color.gray3), // color
                Helper.CORNER_RADIUS_12, // radius X
                null)
        // A 0f radius gives the OK button square corners, unlike the panel's CORNER_RADIUS_12.
        requireView().findViewById<Button>(R.id.btn_ok_c6)
            .background = Helper.createCornerRadius(ContextCompat.getColor(requireActivity(), R.color.ppGreen), // color
            0f, // radius X
            null)

        // Fragment specific listener
        requireView().findViewById<Button>(R.id.btn_ok_c6).setOnClickListener { btn: View ->
            // forward the result through listener to activity
            listener?.onClick(btn)
        }
    }
    /**
     * Runs on every start, so returning to this screen logs the page view again.
     */
    override fun onStart() {
        super.onStart()

        analyticsAPIAccessor.trackUserAction(
                EventPlayerPort_PageView, "Account_SignUpOK_open")
    }

    interface OnFragmentInteractionListener {
        fun onClick(v: View)
    }

    companion object {
        @JvmStatic
        fun newInstance(): FragmentC6 = FragmentC6()
    }
}
