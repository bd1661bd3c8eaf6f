package jp.co.dalratix.ux.playerport

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.otaliastudios.cameraview.PictureResult

import java.io.File
import java.util.ArrayList

import jp.co.dalratix.ux.playerport.fragments.FragmentB1
import jp.co.dalratix.ux.playerport.fragments.FragmentB3
import jp.co.dalratix.ux.playerport.service.ModelPredictionInfo

/**
 * Hosts the scene B fragments. The public fields below hold state kept on the activity for them.
 */
class ActivitySceneB : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setting the main layout and the background color
        setContentView(R.layout.activity_scene_b)
        findViewById<ConstraintLayout>(R.id.root_layout).setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorBackgroundPrimary
            )
        )

        // As in scene A, a recreated activity restarts the app instead of restoring fragments.
        if (savedInstanceState == null) {

            // Starting the intro fragment
            Helper.addFragment(FragmentB1.newInstance(), this.supportFragmentManager)
        }else{
            Helper.restartApp(this)
        }
    }

    override fun onBackPressed() {

        // Back is ignored while an operation is in progress.
        if (operationInProgress) {
            return
        }

        when (val currentFragment = Helper.getCurrentFragment(this.supportFragmentManager)) {

            // When the intro is animating, the animation should be stopped before going back
            is FragmentB1 -> {
                // The intro animation is removed before the default back handling runs.
                currentFragment.removeAnim()
            }

        }

        super.onBackPressed()
    }

    /**
     * Whether the model prediction animation is finished or not
     */
    var modelPredictionAnimFinished = false

    /**
     * Whether there is an operation in progress or not
     */
    var operationInProgress = false

    /**
     * The instrument picture
     */
    var instrumentPic: PictureResult? = null

    /**
     * The instrument picture orientation
     */
    var instrumentPicOrientation = 0

    /**
     * Model kind identifier
     */
    var modelKindIndex = 0

    /**
     * Model series identifier
     */
    var modelSeriesIndex = 0

    /**
     * Model prediction result
     */
    var modelPredictionResult : MutableList<ModelPredictionInfo> = ArrayList()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Only a successful result for request code 2 is handled. All other results are
            // ignored.
            resultCode == Activity.RESULT_OK && requestCode == Helper.REQUEST_OCR_IMAGE -> {
                // The extra holds the path of a file containing the base64 image string
                val imageFilePath = data?.getStringExtra(Helper.KEY_OCR_IMAGE)
                try {
                    // A missing extra, an unreadable file, or a current fragment other than
                    // FragmentB3 throws. The exception is only printed. The whole file is read
                    // into memory as one string.
                    val imageBase64Str = File(imageFilePath!!).bufferedReader().use { it.readText() }
                    (Helper.getCurrentFragment(this.supportFragmentManager) as FragmentB3)
                        .predictModelNumber(imageBase64Str)
                }catch(e: Exception){
                    e.printStackTrace()
                }

            }
        }
    }
}
