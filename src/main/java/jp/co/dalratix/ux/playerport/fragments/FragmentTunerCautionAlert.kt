/*
 * Shows a tuner caution notice and passes taps on its OK button to the host activity. onAttach
 * requires the host to implement the nested listener interface and keeps it until onDetach.
 * onActivityCreated scales the texts, rounds the panel and button backgrounds and wires the click,
 * and onStart scales two of the texts again on every start.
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
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R

class FragmentTunerCautionAlert : Fragment() {
    /**
     * Holds the host activity between onAttach and onDetach; outside that span it is null and OK
     * taps are dropped.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tuner_caution_alert, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Attachment fails at once, so a host without the interface shows up here and not as
            // an OK button that does nothing.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // btn_ok_c6 fits in a List<TextView> because Button extends TextView, so the button label
        // is scaled along with the three texts.
        val textViews: List<TextView> = listOf(requireView().findViewById(R.id.txt_tuner_info),  requireView().findViewById(R.id.txt_tuner_caution_alert), requireView().findViewById(R.id.txt_tuner_has_some_problem), requireView().findViewById(R.id.btn_ok_c6))
        for (tv in textViews) {
            Helper.scaleTextViewSize(tv)
        }

        val innerView: ConstraintLayout = requireView().findViewById(R.id.inner_view)
        innerView.background = Helper.createCornerRadius(ContextCompat.getColor(requireActivity(), R.color.gray3), Helper.CORNER_RADIUS_12, null)

        val btnOk: Button = requireView().findViewById(R.id.btn_ok_c6)
        // Default corner radius
        btnOk.background = Helper.createCornerRadius(ContextCompat.getColor(requireActivity(), R.color.ppGreen), radii = null)
        btnOk.setOnClickListener { view ->
            listener?.onClick(view)
        }
    }

    override fun onStart() {
        super.onStart()

        // This runs on every start, so these two views go through scaleTextViewSize again each
        // time, on top of the call in onActivityCreated.
        val textViews: List<TextView> = listOf(requireView().findViewById(R.id.txt_tuner_has_some_problem),  requireView().findViewById(R.id.txt_tuner_caution_alert))
        for (tv in textViews) {
            Helper.scaleTextViewSize(tv)
        }
    }

    /**
     * The host activity must implement this; onClick receives the tapped OK button view.
     */
    interface OnFragmentInteractionListener {
        fun onClick(v: View)
    }

    companion object {
        @JvmStatic
        fun newInstance(): FragmentTunerCautionAlert {
            return FragmentTunerCautionAlert()
        }
    }
}
