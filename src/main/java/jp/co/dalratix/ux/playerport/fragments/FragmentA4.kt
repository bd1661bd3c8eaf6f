/*
 * Runs the home screen: an instrument list backed by the shared PPDataModel.instrumentList,
 * buttons that pass taps to the host activity, a hint shown on the first visit and a one-time app
 * review prompt. instrumentCount keeps the row count the adapter has been told about, starting
 * from onActivityCreated. onResume compares it with the shared list to report new rows. If nothing
 * was added, it refreshes the row for topViewInstrumentID when the model says the header was
 * updated. deleteInstrument lowers instrumentCount along with the list, so later comparisons stay
 * in step.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File

import jp.co.dalratix.ux.playerport.ActivitySceneD
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel

import kotlin.jvm.JvmStatic

/**
 * onResume shows the review prompt only when PPDataModel.countRun is exactly this value.
 */
const val kReviewReqCount: Int = 10

class FragmentA4 : Fragment() {
    interface OnFragmentInteractionListener {
        fun onClick(v: View)
    }

    private var listener: OnFragmentInteractionListener? = null
    private var analyticsAPIAccessor = AnalyticsAPIAccessor()
    /**
     * Rows the adapter has been told about. It starts at the adapter's itemCount and changes only
     * through the insert branch in onResume and through deleteInstrument.
     */
    private var instrumentCount = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_a4, container, false)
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

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val addInstrumentButton = requireView().findViewById<FloatingActionButton>(R.id.btn_add_instrument_a4)

        // CENTER draws the icon at its own size instead of scaling it to the button.
        addInstrumentButton.scaleType = ImageView.ScaleType.CENTER
        listOf(
                requireView().findViewById<Button>(R.id.btn_logo_a4),
                requireView().findViewById<Button>(R.id.btn_settings_a4),
                requireView().findViewById<Button>(R.id.btn_user_account_a4),
                addInstrumentButton,
                requireView().findViewById<Button>(R.id.btn_toggle_settings_view_a4),
                requireView().findViewById<FloatingActionButton>(R.id.btn_tuner_a4)
        ).forEach {
            it.setOnClickListener { v: View -> listener?.onClick(v) }
        }

        // Set InstrumentList adapter
        requireView().findViewById<RecyclerView>(R.id.rv_instrument_list).apply {
            // Tells the RecyclerView that changes to its items never change its own size, so it
            // can skip measuring itself again on each update.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = RecyclerViewAdapterA4Instrument(this@FragmentA4)
        }
        // The !! holds because the adapter was set just above. This count is the starting point
        // for the comparison in onResume.
        instrumentCount = requireView().findViewById<RecyclerView>(R.id.rv_instrument_list).adapter!!.itemCount
    }

    override fun onStart() {
        super.onStart()

        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "AppHome_open")

        // The flag lives in the shared PPDataModel, so only the first home visit shows the hint.
        // Every later start, even of a new fragment, hides both hint views.
        if (!PPDataModel.isHomeViewVisited) {
            PPDataModel.isHomeViewVisited = true
            requireView().findViewById<TextView>(R.id.txt_get_started_a4).apply {
                Helper.scaleTextViewSize(this)
            }
        } else {
            requireView().findViewById<ImageView>(R.id.img_get_started_a4).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txt_get_started_a4).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<ImageView>(R.id.img_user_account_a4).apply {
            // The account icon is fully opaque when signed in and dimmed otherwise. This is done
            // on every resume, so a sign-in made on another screen shows on return.
            alpha = if (PPDataModel.isSignedIn) Helper.ALPHA_1 else Helper.ALPHA_0_3
        }

        Log.d(Helper.LOG_TAG, "current instrument count: $instrumentCount")
        Log.d(Helper.LOG_TAG, "latest instrument count: ${PPDataModel.instrumentList.size}")
        Log.d(Helper.LOG_TAG, "isTopViewHeaderUpdated: ${PPDataModel.isTopViewHeaderUpdated}")

        // Every position past the count is reported as inserted. For example, with a count of 2
        // and a list of 4, positions 2 and 3 are notified and the count becomes 4.
        if (instrumentCount < PPDataModel.instrumentList.size) {
            // ADD instrument
            requireView().findViewById<RecyclerView>(R.id.rv_instrument_list).apply {
                // Taking this branch skips the header refresh, even if isTopViewHeaderUpdated is
                // also set.
                adapter?.notifyItemRangeInserted(instrumentCount, PPDataModel.instrumentList.size - instrumentCount)
                instrumentCount = PPDataModel.instrumentList.size
            }
        } else if (PPDataModel.isTopViewHeaderUpdated) {
            // An id of 0 is treated as no instrument on the top view, so no row is refreshed.
            if (PPDataModel.topViewInstrumentID != 0) {
                // UPDATE the instrument selected on the top view
                var index = PPDataModel.instrumentList.indexOfFirst { it.id == PPDataModel.topViewInstrumentID }
                requireView().findViewById<RecyclerView>(R.id.rv_instrument_list).apply {
                    adapter?.notifyItemChanged(index)
                }
            }
        }

        // Request for App review
        if (PPDataModel.countRun == kReviewReqCount) {
            // Raised before the dialog is built, so later resumes no longer match. For example, 10
            // becomes 11 and the prompt never comes back by this path.
            PPDataModel.countRun += 1
            val dialogItems = arrayOf<CharSequence>(
                    getString(R.string.alert_message_open_play_store),
                    getString(R.string.not_now)
            )

            AlertDialog.Builder(requireContext()).apply {
                // The dialog can't be cancelled, so the user must pick one of the two items.
                setCancelable(false)
                setTitle(R.string.alert_title_rate_app)
                // i is a position in dialogItems: 0 opens the store listing, and any other
                // position just closes the dialog.
                setItems(dialogItems) { di, i ->
                    when (i) {
                        0 -> {
                            di.dismiss()
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data =
                                    Uri.parse("https://play.google.com/store/apps/details?id=jp.co.dalratix.ux.playerport")
                            // Limits the intent to the Play Store app's package, so no browser
                            // handles the link.
                            intent.setPackage("com.android.vending")
                            startActivity(intent)
                        }
                        else -> {
                            di.dismiss()
                        }
                    }
                }
            }.create().show()
        }
    }

    fun selectInstrument(id: Int) {
        // start a scene D
        PPDataModel.topViewInstrumentID = id
        startActivity(Intent(context, ActivitySceneD::class.java))
        // Called right after startActivity, so the new screen slides in from the right while this
        // one slides out to the left.
        activity?.overridePendingTransition(
            R.anim.slide_in_right,
            R.anim.slide_out_left
        )
    }

    fun deleteInstrument(id: Int) {
        AlertDialog.Builder(requireContext()).apply {
            setCancelable(false)
            setMessage(R.string.alert_a_deleteInstrument)
            setPositiveButton(R.string.ok) { _, _ ->
                File("${PPDataModel.getInstrumentsDir()}/$id").deleteRecursively()
                val index = PPDataModel.instrumentList.indexOfFirst { it.id == id }
                // The model drops the entry before notifyItemRemoved, so the adapter already sees
                // the shorter list. The instrumentCount decrement keeps the two in step: 3 rows
                // become 2, and the next onResume finds nothing inserted.
                PPDataModel.removeInstrumentAt(index)
                requireView().findViewById<RecyclerView>(R.id.rv_instrument_list).apply {
                    adapter?.notifyItemRemoved(index)
                }
                instrumentCount--
            }
            // With a null listener, Cancel just closes the dialog and nothing is deleted.
            setNegativeButton(R.string.cancel, null)
        }.create().show()
    }

    companion object {
        @JvmStatic
        fun newInstance() = FragmentA4()
    }
}
