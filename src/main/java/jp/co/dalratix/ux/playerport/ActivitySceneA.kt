/*
 * Runs the app's first screen. On first creation it shows either the terms-agreement fragment or
 * the main menu fragment, sends every button click through one onClick dispatcher, and slides a
 * settings panel in and out. Ticking both terms boxes enables the next button, which sets the run
 * flag and swaps in the menu fragment. Camera and tuner launches go through EasyPermissions: each
 * start method checks its permission and requests it if missing, the library reruns the method
 * once it is granted, and refusals reach onRequestPermissionsResult and onPermissionsDenied. The
 * settings-open and double-back flags are plain fields, and a recreated instance restarts the app
 * instead of restoring them.
 */
package jp.co.dalratix.ux.playerport

import android.Manifest
import android.animation.ObjectAnimator
import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import java.util.Calendar

import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.FragmentA2
import jp.co.dalratix.ux.playerport.fragments.FragmentA4

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Besides the layout, the only state kept here is two booleans, and both reset to false whenever a
 * new instance is created.
 */
class ActivitySceneA : AppCompatActivity(),
    FragmentA2.OnFragmentInteractionListener,
    FragmentA4.OnFragmentInteractionListener,
    EasyPermissions.PermissionCallbacks {

    /**
     * Used only when the settings panel opens, to record a menu-open page view.
     */
    private val analyticsAPIAccessor = AnalyticsAPIAccessor()

    /**
     * Whether or not the settings view is opened
     */
    private var settingsViewOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setting the main layout
        setContentView(R.layout.activity_main)

        // A null bundle means a fresh start, so the fragment and labels are set up once here; a
        // recreated activity skips all of this.
        if(savedInstanceState == null) {

            // Displaying the initial fragment
            val fragA: Fragment =
                if (PPDataModel.isInitialRun) {
                    // When isInitialRun is true, the menu fragment is shown directly. Tapping next
                    // on the terms fragment sets this flag, so a later launch skips the terms
                    // screen.
                    FragmentA4.newInstance()
                }
                else {
                    FragmentA2.newInstance()
                }

            // Adds rather than replaces, because the container is empty on a fresh start.
            Helper.addFragment(fragA, this.supportFragmentManager)

            // Updating the version info label
            findViewById<TextView>(R.id.txt_settings_app_version).text =
                String.format(
                    getString(R.string.txt_settings_app_version),
                    "2.0.3"
                )

            // Updating the copyright label
            val calendar = Calendar.getInstance()
            // The year comes from the device calendar at creation time, so the label does not
            // change until the activity is recreated.
            findViewById<TextView>(R.id.txt_settings_copyright).text =
                String.format(
                    getString(R.string.txt_settings_copyright),
                    calendar.get(Calendar.YEAR)
                )

            // Adjusting text views size
            listOf<TextView>(
                findViewById(R.id.txt_settings_eula),
                findViewById(R.id.txt_settings_privacy),
                findViewById(R.id.txt_settings_settings),
                findViewById(R.id.txt_settings_open_source),
                findViewById(R.id.txt_settings_app_name),
                findViewById(R.id.txt_settings_app_version),
                findViewById(R.id.txt_settings_copyright),
                findViewById(R.id.txt_settings_owner)
            ).forEach { Helper.scaleTextViewSize(it) }
        }
        else {
            // Restarting avoids working with fragments and views restored by the system without
            // the setup above.
            Helper.restartApp(this)
        }

    }

    override fun onResume() {
        super.onResume()
        // The result is nullable because this view exists only while the menu fragment is shown,
        // and the safe call skips it otherwise.
        val userAccountBtn = findViewById<Button>(R.id.btn_user_account_a4)
        // Undoes the disable done on tap in onClick, so returning from the account screen makes
        // the button usable again.
        userAccountBtn?.isEnabled = true
    }

    /**
     * Whether the user pressed the back button twice
     */
    private var doubleBackToExitPressedOnce = false

    /**
     * The first press only arms the flag and shows a toast. A second press within
     * Helper.DURATION_2_SEC reaches super and leaves.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, R.string.toast_a_backToExit, Toast.LENGTH_SHORT).show()

        // Clears the flag after the delay, so two presses spaced further apart each count as a
        // first press.
        Handler().postDelayed({
            doubleBackToExitPressedOnce = false
        }, Helper.DURATION_2_SEC)
    }

    /**
     * Handles results from the runtime permission system
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Pass the results to EasyPermissions: a grant reruns the annotated method, a denial
        // reaches onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        // Only the first result is checked, which matches the single permission requested per call
        // here.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(Helper.LOG_TAG, "permission was granted, yay! Do the")

        } else {
            // Permission denied: the tuner is still opened for the audio record request
            Log.d(Helper.LOG_TAG, "permission denied, boo! Disable")
            // Only the audio request code leads to this fallback; a refused camera request opens
            // nothing.
            if(requestCode == Helper.REQUEST_RECORD_AUDIO_PERMISSION) {
                startActivity(Intent(this, ActivityTuner::class.java))
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Not needed
    }

    /**
     * When a permission is refused but not permanently, nothing happens here. The start method
     * simply asks again on the next tap.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

        // If there is at least one permanently disabled permission
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            val builder = AlertDialog.Builder(this)
            // A non-cancelable dialog leaves OK as the only way out, and OK leads to the app
            // settings.
            builder.setCancelable(false)

            val alertTitle: Int
            val alertMessage: Int
            when(requestCode) {
                // The audio request code gets the audio texts. Every other code, in practice the
                // camera request, falls to the camera texts.
                Helper.REQUEST_RECORD_AUDIO_PERMISSION -> {
                    alertTitle = R.string.request_audio_record_permission
                    alertMessage = R.string.request_audio_record_permission_rationale
                }
                else -> {
                    alertTitle = R.string.request_camera_permission
                    alertMessage = R.string.request_camera_permission_rationale
                }
            }

            builder.setTitle(alertTitle)
            builder.setMessage(alertMessage)

            // Opens this app's system details page, where a permanently denied permission can be
            // turned back on by hand.
            builder.setPositiveButton(R.string.ok) { _, _ ->
                // Go to app settings
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:jp.co.dalratix.ux.playerport")
                    )
                )
            }

            builder.create().show()
        }
    }

    /**
     * Routes clicks by view id for both fragments and the settings panel. Unknown ids are only
     * logged.
     */
    override fun onClick(v: View) {

        when (v.id) {

            // EULA and Privacy a2
            R.id.btn_eula_checkBox_a2, R.id.btn_privacy_checkBox_a2 -> agreeTerms(v)

            // Redirecting to EULA and Privacy web views
            R.id.btn_eula_desc_a2, R.id.btn_privacy_desc_a2, R.id.btn_settings_eula,
            R.id.btn_settings_privacy, R.id.btn_settings_settings, R.id.btn_settings_open_source
            -> startWebViewActivity(v)

            // Next a2
            R.id.btn_next_a2 -> {

                // Sets the flag that onCreate reads, so later launches open the menu fragment
                // first.
                PPDataModel.isInitialRun = true

                // Replacing the current fragment
                Helper.replaceFragment(FragmentA4.newInstance(), this.supportFragmentManager, false)
            }

            // Toggling the settings a4
            R.id.btn_settings_a4, R.id.btn_toggle_settings_view,
            R.id.btn_toggle_settings_view_a4 -> toggleSettingsView()

            // Starting scene B a4
            R.id.btn_add_instrument_a4 -> { startSceneB() }

            // Tuner a4
            R.id.btn_tuner_a4 -> { startActivityTuner() }

            // User account a4
            R.id.btn_user_account_a4 -> {
                // Disabled at once to block repeated taps while the next activity starts; onResume
                // enables it again.
                v.isEnabled = false
                val targetActivity: Class<*> =
                    if(PPDataModel.isSignedIn){
                        ActivitySceneH::class.java

                    }else{
                        ActivitySceneC::class.java
                    }
                // A signed-in user goes to scene H with a default transition, while others go to
                // scene C with a shared scene transition bundle.
                val options: Bundle? =
                    if(PPDataModel.isSignedIn){
                        null
                    }else{
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    }
                startActivity(
                    Intent(this, targetActivity),
                    options
                )
            }

            else -> {
                Log.d(Helper.LOG_TAG, "Unsupported view: ${v.id}")
            }
        }
    }

    /**
     * Starts scene B with permission check
     */
    @AfterPermissionGranted(Helper.REQUEST_CAMERA_PERMISSION)
    private fun startSceneB() {
        // With the camera permission, scene B starts at once. Without it, a request is made and
        // the annotation reruns this method once it is granted.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            startActivity(Intent(this, ActivitySceneB::class.java))

        } else {
            EasyPermissions.requestPermissions(
                this, getString(R.string.request_camera_permission),
                Helper.REQUEST_CAMERA_PERMISSION, Manifest.permission.CAMERA
            )
        }
    }

    /**
     * Starts the activity tuner with permission check
     */
    @AfterPermissionGranted(Helper.REQUEST_RECORD_AUDIO_PERMISSION)
    private fun startActivityTuner() {
        // Without the audio permission, this requests it with code 5. The annotation reruns this
        // method once it is granted; onRequestPermissionsResult opens the tuner when it is refused.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            startActivity(Intent(this, ActivityTuner::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        } else {
            // Without permission:
            EasyPermissions.requestPermissions(
                this, getString(R.string.request_audio_record_permission),
                Helper.REQUEST_RECORD_AUDIO_PERMISSION, Manifest.permission.RECORD_AUDIO
            )
        }
    }

    /**
     * Animates the settings view
     */
    private fun toggleSettingsView() {

        // Positioning the view out of the screen
        var translationVal = Helper.SETTINGS_VIEW_BASE_WIDTH * Helper.displayMetrics.widthPixels
        // The target x depends on the state before this toggle. Closed moves the root by factor ×
        // screen width, for example 0.5 × 1080 = 540 px, and open moves it back to 0.
        if (settingsViewOpened) {
            translationVal = 0f
        }

        // Actual animation
        val a4 = Helper.getCurrentFragment(this.supportFragmentManager) as FragmentA4
        // Animates the menu fragment's root layout along x from where it is now. A toggle during a
        // running animation therefore starts from the midway position.
        ObjectAnimator.ofFloat(
            findViewById<ConstraintLayout>(R.id.root_layout_a4),
            "x",
            translationVal
        ).start()

        // Manipulating buttons' visibility
        settingsViewOpened = !settingsViewOpened
        // The flag is flipped before this line, so VISIBLE here means the panel is now opening.
        val toggle = if(settingsViewOpened) View.VISIBLE else View.GONE

        // The cast above and this !! mean the toggle works only while the menu fragment is current
        // and its view exists; otherwise it throws.
        a4.view!!.findViewById<Button>(R.id.btn_toggle_settings_view_a4).visibility = toggle
        findViewById<Button>(R.id.btn_toggle_settings_view).visibility = toggle
        findViewById<Button>(R.id.btn_settings_eula).visibility = toggle
        findViewById<Button>(R.id.btn_settings_privacy).visibility = toggle
        findViewById<Button>(R.id.btn_settings_settings).visibility = toggle
        findViewById<Button>(R.id.btn_settings_open_source).visibility = toggle

        // Tracking the menu opening
        if (toggle == View.VISIBLE) {
            // Only openings are tracked, not closings.
            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Menu_open")
        }
    }

    /**
     * Toggles ticking/unticking the agree button
     */
    private fun agreeTerms(v: View) {

        // Does the work
        (if (v == this.findViewById<Button>(R.id.btn_eula_checkBox_a2))
            this.findViewById<ImageView>(R.id.img_eula_checkMark_a2)
        else
            this.findViewById<ImageView>(R.id.img_privacy_checkMark_a2)
                ).let {
                    // The check mark toggles between VISIBLE and INVISIBLE. Any view other than
                    // the EULA box is treated as the privacy box.
                    it.visibility = (if (it.visibility == View.VISIBLE) View.INVISIBLE
                    else View.VISIBLE)
        }

        // Updating the next button's state
        val shouldBeEnabled =
            findViewById<ImageView>(R.id.img_eula_checkMark_a2).visibility == View.VISIBLE &&
                    findViewById<ImageView>(R.id.img_privacy_checkMark_a2).visibility == View.VISIBLE
        // The button is enabled and fully opaque only when both marks are visible; with either
        // mark hidden it is disabled at ALPHA_0_4.
        findViewById<Button>(R.id.btn_next_a2).alpha = if(shouldBeEnabled) Helper.ALPHA_1 else Helper.ALPHA_0_4
        findViewById<Button>(R.id.btn_next_a2).isEnabled = shouldBeEnabled
    }

    /**
     * Starts the web view activity
     */
    private fun startWebViewActivity(v: View) {

        // Each button maps to a page: both EULA buttons to I2, both privacy buttons to I3, open
        // source to I5, and anything else, which in practice is the settings button, to I4.
        val intent = Intent(this, ActivityWebView::class.java)

        // Specifying the type of web page that should be loaded
        val screenID =
            if (v == findViewById<Button>(R.id.btn_eula_desc_a2)
                || v == findViewById<Button>(R.id.btn_settings_eula))
                Helper.ScreenID.I2
                else if (v == findViewById<Button>(R.id.btn_privacy_desc_a2)
                    || v == findViewById<Button>(R.id.btn_settings_privacy))
                Helper.ScreenID.I3
                else if(v == findViewById<Button>(R.id.btn_settings_open_source))
                Helper.ScreenID.I5
                else
                Helper.ScreenID.I4

        // The enum's name is passed as a string, so the receiving activity has to turn it back
        // into a ScreenID by name.
        intent.putExtra("screenID", screenID.name)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
    }
}
