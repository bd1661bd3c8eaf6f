/*
 * Checks navigation from the home screen: the camera permission flow of the add button, the
 * sliding settings panel, and the category lists of the instrument-adding flow. The local `home`
 * grants the camera before calling the package-level `home`. The first test calls the
 * package-level one directly, so the permission is still missing there. `settle` runs five seconds
 * of main-looper time so animations and posted work finish before each check.
 */
package jp.co.dalratix.ux.playerport

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import jp.co.dalratix.ux.playerport.data.modelIDList
import jp.co.dalratix.ux.playerport.fragments.FragmentB1
import jp.co.dalratix.ux.playerport.fragments.FragmentB2
import jp.co.dalratix.ux.playerport.service.ModelPredictionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private fun home(): ActivitySceneA {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return jp.co.dalratix.ux.playerport.home()
    }

    private fun settle() = ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)

    @Test
    fun homeAddButtonAsksForCameraThenOpensSceneB() {
        val a = jp.co.dalratix.ux.playerport.home()
        click(a, R.id.btn_add_instrument_a4)
        val request = shadowOf(a).lastRequestedPermission
        // The request is made with code 1, which the test reuses when it reports the results.
        assertEquals(1, request.requestCode)
        // Refused for good: a dialog leads to the app's settings.
        a.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Once the camera is granted and reported, scene B opens on its first fragment.
        a.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(top(follow<ActivitySceneB>(a)) is FragmentB1)
    }

    @Test
    fun homeSettingsButtonOpensPanelAndCloseClosesIt() {
        val a = home()
        val root = a.findViewById<View>(R.id.root_layout_a4)
        val close = a.findViewById<View>(R.id.btn_toggle_settings_view)
        click(a, R.id.btn_settings_a4)
        settle()
        // The panel slides the root right by 0.6875 of the screen width, so 495 px on a 720 px
        // wide screen.
        assertEquals(0.6875f * Helper.displayMetrics.widthPixels, root.x, 0.5f)
        assertEquals(View.VISIBLE, close.visibility)
        click(a, R.id.btn_toggle_settings_view)
        settle()
        assertEquals(0f, root.x, 0.5f)
        assertEquals(View.GONE, close.visibility)
    }

    @Test
    fun choosingAnotherKindReloadsItsSeries() {
        home()
        val b = Robolectric.buildActivity(ActivitySceneB::class.java).setup().get()
        // Two kinds with their series, highest first, as FragmentB1.sortPredictionResult leaves them.
        val first = modelIDList.first()
        // Same cat1 but another cat2 gives the first kind a second series.
        val other = modelIDList.first { it.cat1 == first.cat1 && it.cat2 != first.cat2 }
        val second = modelIDList.first { it.cat1 != first.cat1 }
        // Builds a prediction whose children are the named series, all scored 0.5.
        fun info(name: String, vararg series: String) = ModelPredictionInfo(name, 0.5, series.map { ModelPredictionInfo(it, 0.5, listOf()) })
        b.modelPredictionResult.addAll(listOf(info(first.cat1, first.cat2, other.cat2), info(second.cat1, second.cat2)))
        // Shows FragmentB2, which reads the result list filled above.
        Helper.replaceFragment(FragmentB2.newInstance(), b.supportFragmentManager)
        settle()
        val kinds = b.findViewById<RecyclerView>(R.id.rv_category1)
        val series = b.findViewById<RecyclerView>(R.id.rv_category2)
        // Two kinds are listed, and the first one leads the list.
        assertEquals(2 to first.cat1, shown(kinds))
        assertEquals(2 to first.cat2, shown(series))

        // Pressing next on kind 0 switches the series list to the second kind's single series.
        kinds.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_next_category).performClick()
        settle()
        assertEquals(1 to second.cat2, shown(series))
    }

    /** How many items the list holds, and the first one's text. */
    private fun shown(rv: RecyclerView) = rv.adapter!!.itemCount to
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txt_category).text.toString()
}
