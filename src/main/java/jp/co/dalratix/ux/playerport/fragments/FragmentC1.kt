/*
 * Shows a layout whose title, welcome text and two action buttons are restyled in code, and hands
 * every button click to the host activity. onAttach requires the host to implement the nested
 * listener and keeps it until onDetach clears it. onActivityCreated runs once the view exists: it
 * scales the texts, paints rounded backgrounds and attaches the click handlers. onStart logs a
 * page-view event.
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

class FragmentC1 : Fragment() {

    private var listener: OnFragmentInteractionListener? = null

    private val analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener; any other context makes attaching fail with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach the listener is null, so the null-safe calls in the click handlers do
        // nothing.
        listener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_c1, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Buttons are TextView subclasses, so the two action buttons go through the same text
        // scaling as the labels.
        val textViews =
            listOf<TextView>(
                requireView().findViewById(R.id.txt_title_c1),
                requireView().findViewById(R.id.txt_welcome),
                requireView().findViewById(R.id.btn_create_account),
                requireView().findViewById(R.id.btn_not_now)
            )
        textViews.forEach { Helper.scaleTextViewSize(it) }

        // The inner container gets a gray3 fill with the 12 corner radius, while the buttons below
        // use the helper's default radius.
        requireView().findViewById<ConstraintLayout>(R.id.inner_view).background =
            Helper.createCornerRadius(
                ContextCompat.getColor(activity!!, R.color.gray3),
                Helper.CORNER_RADIUS_12,
                null
            )
        // Buttons keep the default corner radius
        requireView().findViewById<Button>(R.id.btn_create_account).background =
            Helper.createCornerRadius(ContextCompat.getColor(activity!!, R.color.ppGreen), radii = null)
        requireView().findViewById<Button>(R.id.btn_not_now).background =
            Helper.createCornerRadius(ContextCompat.getColor(activity!!, R.color.gray7), radii = null)
        // All three buttons pass the clicked View itself, so the host tells them apart by view id.
        requireView().findViewById<Button>(R.id.btn_close_c1).setOnClickListener { listener?.onClick(it) }

        requireView().findViewById<Button>(R.id.btn_create_account)
            .setOnClickListener { listener?.onClick(it) }
        requireView().findViewById<Button>(R.id.btn_not_now)
            .setOnClickListener { listener?.onClick(it) }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs every time the fragment becomes visible again, so this event is logged on
        // each return, not just once.
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Account_welcome_open")
    }

    interface OnFragmentInteractionListener {
        fun onClick(v: View)
    }

    companion object {
        /**
         * With JvmStatic, Java callers can write FragmentC1.newInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(): FragmentC1 {
            return FragmentC1()
        }
    }
}
