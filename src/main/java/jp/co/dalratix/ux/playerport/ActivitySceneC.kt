/*
 * Hosts a chain of fragment screens and routes their button taps, all sent to this activity's
 * onClick, to the next step. On a fresh start the intent extras pick the first fragment. A
 * recreated instance hands off to Helper.restartApp instead of rebuilding its fragments. Screen
 * changes go through Helper.replaceFragment, web pages open as a separate ActivityWebView, and
 * back handling is shared by the system back key and the on-screen back and close buttons.
 */
package jp.co.dalratix.ux.playerport

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import jp.co.dalratix.ux.playerport.fragments.FragmentC1
import jp.co.dalratix.ux.playerport.fragments.FragmentC2
import jp.co.dalratix.ux.playerport.fragments.FragmentC3
import jp.co.dalratix.ux.playerport.fragments.FragmentC5
import jp.co.dalratix.ux.playerport.fragments.FragmentC6
import jp.co.dalratix.ux.playerport.fragments.FragmentC8
import jp.co.dalratix.ux.playerport.fragments.FragmentK2
import jp.co.dalratix.ux.playerport.fragments.FragmentK3
import jp.co.dalratix.ux.playerport.fragments.FragmentWebView

class ActivitySceneC : AppCompatActivity(), FragmentWebView.OnFragmentInteractionListener, FragmentC1.OnFragmentInteractionListener,
    FragmentC2.OnFragmentInteractionListener, FragmentC3.OnFragmentInteractionListener, FragmentC5.OnFragmentInteractionListener,
    FragmentC6.OnFragmentInteractionListener, FragmentC8.OnFragmentInteractionListener {

    /**
     * While true, onBackPressed returns at once, which also blocks every back or close button in
     * onClick, since they all call onBackPressed.
     */
    var operationInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_c)

        // Only a fresh launch builds the first fragment; with saved state the fragments are not
        // restored and Helper.restartApp takes over.
        if (savedInstanceState == null) {
            val isSceneK = this.intent.extras?.getBoolean("isSceneK")
            val isNewInstrument = this.intent.extras?.getBoolean("isNewInstrument")

            // isNewInstrument takes priority over isSceneK, and a missing extra gives null, which
            // == true treats as false. Example: both true shows FragmentC1; no extras at all shows
            // FragmentC2.
            val fragment: Fragment =
                if (isNewInstrument == true) FragmentC1.newInstance()
                else if (isSceneK == true) FragmentK2.newInstance()
                else FragmentC2.newInstance()
            Helper.addFragment(fragment, supportFragmentManager)

        } else {
            Helper.restartApp(this)
        }
    }

    override fun onClickLink(url: String?) {

    }

    override fun onPageFinished() {
    }

    override fun onBackPressed() {
        if (operationInProgress) {
            return
        }

        // The fragment on top decides whether the whole back stack is cleared first.
        val currentFragment = Helper.getCurrentFragment(supportFragmentManager)
        val c6 = currentFragment as? FragmentC6
        val k3 = currentFragment as? FragmentK3
        // On C6 or K3, a null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry
        // before the default back handling runs, so back does not step through the earlier
        // fragments.
        if (c6 != null || k3 != null) {
            supportFragmentManager.popBackStack(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
        super.onBackPressed()
    }

    override fun onClick(v: View) {

        // Slides the web view up while this screen stays in place beneath it.
        fun openWebView(v: View) {
            val intent = Intent(this@ActivitySceneC, ActivityWebView::class.java)
            // btn_new_password opens screen C10; every other caller of openWebView opens C3.
            intent.putExtra("screenID", if (v.id == R.id.btn_new_password) Helper.ScreenID.C10.name else Helper.ScreenID.C3.name)
            this.startActivity(intent)
            this@ActivitySceneC.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
        }

        when (v.id) {
            // back buttons
            R.id.btn_back_c3,
            R.id.btn_back_c5,
            R.id.btn_back_c8,
            R.id.btn_close_c1,
            R.id.btn_close_c2,
            R.id.btn_not_now -> onBackPressed()

            // Each of these ids swaps the current fragment for the next screen in the flow.
            R.id.btn_create_account,
            R.id.btn_new_user,
            R.id.btn_over_18,
            R.id.btn_c6_tuning,
            R.id.btn_under_18 -> {
                // Any id not matched here, which is only R.id.btn_new_user, opens FragmentC3.
                val nextFragment = when (v.id) {
                    R.id.btn_create_account -> FragmentC2.newInstance()
                    R.id.btn_over_18 -> FragmentC5.newInstance()
                    R.id.btn_c6_tuning -> FragmentC6.newInstance()
                    R.id.btn_under_18 -> FragmentC8.newInstance()
                    else -> FragmentC3.newInstance()
                }
                Helper.replaceFragment(nextFragment, supportFragmentManager)
            }

            // Both close this activity, running its exit transition if one is set.
            R.id.btn_ok_c6,
            R.id.btn_exit_c8 -> finishAfterTransition()

            R.id.btn_privacy_desc_c3,
            R.id.btn_new_password -> openWebView(v)

            else -> Log.d(Helper.LOG_TAG, "Unsupported id: ${v.id}")
        }
    }
}
