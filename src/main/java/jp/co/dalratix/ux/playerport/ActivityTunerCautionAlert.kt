/*
 * Hosts FragmentTunerCautionAlert and closes with its transition when the fragment reports a click
 * on the OK button, while other ids are only logged. A fresh start adds the fragment, but
 * recreation from saved state restarts the app instead of restoring the alert.
 */
package jp.co.dalratix.ux.playerport

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import jp.co.dalratix.ux.playerport.fragments.FragmentTunerCautionAlert

class ActivityTunerCautionAlert : AppCompatActivity(), FragmentTunerCautionAlert.OnFragmentInteractionListener {

    var operationInProgress: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tuner_caution_alert)
        if (savedInstanceState == null) {
            val alertFragment : FragmentTunerCautionAlert = FragmentTunerCautionAlert.newInstance()
            Helper.addFragment(alertFragment,supportFragmentManager)
        } else {
            Helper.restartApp(this)
        }
    }


    override fun onClick(v: View) {
        when(v.id) {
            R.id.btn_ok_c6 -> finishAfterTransition()
            else -> Log.d(Helper.LOG_TAG, "Unsupported id: " + v.id)
        }
    }


}
