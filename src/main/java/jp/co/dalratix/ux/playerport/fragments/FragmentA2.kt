/*
 * Shows the agreement screen with its EULA and privacy sections and passes taps on its buttons to
 * the hosting activity. onAttach requires the host to implement OnFragmentInteractionListener and
 * keeps it in listener, and onDetach clears it. onActivityCreated runs after the view exists, so
 * it can look up views there. It scales the text sizes, sets up the click handlers and gives both
 * checkboxes rounded white backgrounds. Each onStart logs a page view.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R

import kotlin.jvm.JvmStatic

class FragmentA2 : Fragment() {
    /**
     * Implemented by the hosting activity, which gets the tapped View itself rather than a code
     * for it.
     */
    interface OnFragmentInteractionListener {
        fun onClick(v: View)
    }

    /**
     * Set in onAttach and cleared in onDetach. Handlers reach it with a safe call, so a tap that
     * arrives while the fragment is detached is dropped.
     */
    private var listener: OnFragmentInteractionListener? = null
    private var analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_a2, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that lacks the interface makes attaching fail at once with a RuntimeException,
        // instead of leaving taps with nowhere to go.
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

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Looked up once because the next button is in both lists below: it gets scaled text and a
        // click handler.
        val nextButton = requireView().findViewById<Button>(R.id.btn_next_a2)

        listOf(
                nextButton,
                requireView().findViewById<TextView>(R.id.txt_eula_title_a2),
                requireView().findViewById<TextView>(R.id.txt_eula_desc_a2),
                requireView().findViewById<TextView>(R.id.txt_eula_agree_a2),
                requireView().findViewById<TextView>(R.id.txt_privacy_title_a2),
                requireView().findViewById<TextView>(R.id.txt_privacy_desc_a2),
                requireView().findViewById<TextView>(R.id.txt_privacy_agree_a2)
        ).forEach {
            Helper.scaleTextViewSize(it)
        }

        listOf(
                requireView().findViewById<Button>(R.id.btn_eula_desc_a2),
                requireView().findViewById<Button>(R.id.btn_eula_checkBox_a2),
                requireView().findViewById<Button>(R.id.btn_privacy_desc_a2),
                requireView().findViewById<Button>(R.id.btn_privacy_checkBox_a2),
                nextButton
        ).forEach {
            // The lambda reads listener when the tap happens, not when the handler is set up, so
            // it follows attach and detach.
            it.setOnClickListener { v: View -> listener?.onClick(v) }
        }

        // The layout's background for this button is replaced with a white, rounded Drawable built
        // in code.
        requireView().findViewById<Button>(R.id.btn_eula_checkBox_a2).background =
                Helper.createCornerRadius(Color.WHITE, Helper.CORNER_RADIUS_2, null)
        // The privacy checkbox gets its own Drawable like the EULA checkbox's, a white background
        // with a 2f corner radius.
        requireView().findViewById<Button>(R.id.btn_privacy_checkBox_a2).background =
                Helper.createCornerRadius(Color.WHITE, Helper.CORNER_RADIUS_2, null)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back to this screen logs another page view.
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Agreement_open")
    }

    companion object {
        @JvmStatic
        fun newInstance() = FragmentA2()
    }
}
