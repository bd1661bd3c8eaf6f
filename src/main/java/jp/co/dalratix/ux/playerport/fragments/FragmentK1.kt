/*
 * Shows a screen with two buttons and scales its four labels through Helper once the view exists.
 * The suggestion button opens ActivitySceneC with an "isSceneK" extra. The troubleshoot button
 * opens a web inquiry form in ActivityWebView when PPDataModel reports a signed-in user, and
 * otherwise opens ActivitySceneC without that extra. Each button disables itself when tapped, and
 * onResume re-enables both when the screen comes back.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.co.dalratix.ux.playerport.ActivitySceneC
import jp.co.dalratix.ux.playerport.ActivityWebView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel

/**
 * A simple [Fragment] subclass.
 * Handles fragment k1 (Suggestion box and Troubleshoot).
 * Use the [FragmentK1.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragmentK1 : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_k1, container, false)
    }

    /**
     * Runs after onCreateView, so requireView() returns the inflated fragment_k1 layout that the
     * lookups below rely on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scale
        val textViews = arrayListOf<TextView>(
            requireView().findViewById(R.id.txt_suggest_box_title),
            requireView().findViewById(R.id.txt_suggest_box_desc),
            requireView().findViewById(R.id.txt_troubleshoot_title),
            requireView().findViewById(R.id.txt_troubleshoot_desc))

        textViews.forEach {
            Helper.scaleTextViewSize(it)
        }

        requireView().findViewById<Button>(R.id.btn_suggest).let {
            it.setOnClickListener { _ ->
                showSuggestionBox()
            }
        }
        requireView().findViewById<Button>(R.id.btn_troubleshoot).let {
            it.setOnClickListener { _ ->
                showTroubleshootView()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Both buttons are disabled by their own click handlers, so a tapped button stays inert
        // until this fragment resumes, for example after the launched activity is closed.
        requireView().findViewById<Button>(R.id.btn_suggest).apply { isEnabled = true }
        requireView().findViewById<Button>(R.id.btn_troubleshoot).apply { isEnabled = true }
    }

    private fun showTroubleshootView() {
        requireView().findViewById<Button>(R.id.btn_troubleshoot).apply { isEnabled = false }
        // The signed-in check decides the destination: signed-in users go straight to the inquiry
        // form, and others are sent to ActivitySceneC.
        if (PPDataModel.isSignedIn) {
            // Case 1 user logged in
            showInquiryForm()
        }
        else {
            // Case 2 user not logged in yet
            val intent = Intent(context, ActivitySceneC::class.java)
            val option = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
            startActivity(intent, option)
        }
    }

    private fun showSuggestionBox() {
        requireView().findViewById<Button>(R.id.btn_suggest).apply { isEnabled = false }
        val intent = Intent(this@FragmentK1.context, ActivitySceneC::class.java)
        val option = ActivityOptions.makeSceneTransitionAnimation(this@FragmentK1.activity).toBundle()
        // This extra is the only difference from the signed-out troubleshoot launch, which starts
        // the same activity with the same transition but without it.
        intent.putExtra("isSceneK", true)
        startActivity(intent, option)
    }

    private fun showInquiryForm() {
        // first throws NoSuchElementException when no instrument matches topViewInstrumentID, and
        // also when the list is empty.
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
        // Uri.encode percent-escapes the model number so it stays one query value; for example,
        // "AB 12" becomes "AB%2012".
        val modelNumber = Uri.encode(instrument.modelNumber)
        val query = "?userid=${PPDataModel.userID}&authtoken=${PPDataModel.authToken}&apikey=YOUR_API_KEY&modelname=$modelNumber"
        val url = "https://www.vendor.example/Apps/ProductRegistration/Contact.html" + query
        val intent = Intent(this@FragmentK1.context, ActivityWebView::class.java).apply {
            // The screen is identified to ActivityWebView by the enum constant's name string,
            // "K4".
            putExtra("screenID", Helper.ScreenID.K4.name)
            putExtra("url", url)
        }
        startActivity(intent)
        // Called right after startActivity so the web view slides up while this screen stays put;
        // if the fragment has no activity, the call is skipped.
        activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment FragmentK1.
         */
        @JvmStatic
        fun newInstance() =
            FragmentK1()
    }
}
