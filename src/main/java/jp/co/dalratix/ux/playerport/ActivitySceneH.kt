/*
 * Shows the account screen with a sign-out button and a back button. Signing out blanks the auth
 * token and user ID in PPDataModel, marks the user as signed out and closes the screen; back only
 * closes it. A page-view event is sent on each start.
 */
package jp.co.dalratix.ux.playerport

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import jp.co.dalratix.ux.playerport.data.PPDataModel

class ActivitySceneH : AppCompatActivity() {
    private val analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_h)
        findViewById<ConstraintLayout>(R.id.root_layout).setBackgroundColor(
            ContextCompat.getColor(this, R.color.colorBackgroundSecondary))

        // Recreation with saved state restarts the app instead of rebuilding this screen.
        if (savedInstanceState != null) {
            Helper.restartApp(this)
            return
        }

        // Generate the layout.
        val txtTitleH = findViewById<TextView>(R.id.txt_title_h)
        Helper.scaleTextViewSize(txtTitleH)

        val btnSignOut = findViewById<Button>(R.id.btn_sign_out)
        Helper.scaleTextViewSize(btnSignOut)
        btnSignOut.background = Helper.createCornerRadius(
            ContextCompat.getColor(this, R.color.ppGreen), radii = null)
        btnSignOut.setOnClickListener {
            // Clear data
            PPDataModel.authToken = ""
            PPDataModel.userID = ""
            PPDataModel.isSignedIn = false
            finish()
        }

        val btnBackH = findViewById<Button>(R.id.btn_back_h)
        btnBackH.setOnClickListener{
            finish()
        }
    }

    override fun onStart() {
        // onStart runs each time the screen becomes visible again, so one instance can send this
        // event more than once.
        super.onStart()
        // Track user action.
        analyticsAPIAccessor.trackUserAction(
            EventPlayerPort_PageView,
            "Account_SignOut_open"
        )
    }
}
