/*
 * Checks the home screen under Robolectric: the agreement pages on a first start, opening and
 * deleting instrument rows, thumbnail renewal, the review request and pressing back twice to
 * leave. `init` resets the app before each test. `add` puts an instrument into the model and makes
 * its manuals folder. `rows` idles the main looper for a second before it reads the list's texts
 * and keeps the model-number ones. Tests that need the list set `isInitialRun` first.
 */
package jp.co.dalratix.ux.playerport

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun init() = GlobalApplication.instance!!.initialize()

    private fun home() = Robolectric.buildActivity(ActivitySceneA::class.java).setup()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun add(id: Int) {
        PPDataModel.addInstrument(PPDataModel.Instrument(id, "S", "M-$id", "", "", "", false, false))
        File(PPDataModel.getInstrumentsDir(), "$id/manuals").mkdirs()  // as adding one makes it
    }
    // One second of looper time lets posted list updates run; the filter keeps only texts starting
    // "M-", which are the model numbers.
    private fun rows(list: View) = texts(list.also { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }).filter { it.startsWith("M-") }

    @Test
    fun agreementNeedsBothBoxesThenHomeIsTheStart() {
        val a = home().get()
        assertTrue(top(a) is FragmentA2)
        // The order eula, privacy, eula leaves only privacy ticked, so Next must stay disabled.
        click(a, R.id.btn_eula_checkBox_a2)
        click(a, R.id.btn_privacy_checkBox_a2)
        click(a, R.id.btn_eula_checkBox_a2)
        assertFalse(a.findViewById<View>(R.id.btn_next_a2).isEnabled)
        // Ticking eula again makes both boxes ticked, which enables Next.
        click(a, R.id.btn_eula_checkBox_a2)
        click(a, R.id.btn_next_a2)
        assertTrue(top(a) is FragmentA4)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.txt_get_started_a4).visibility)

        // A second launch skips the agreement and hides the get-started text.
        val again = home().get()
        assertTrue(top(again) is FragmentA4)
        assertEquals(View.GONE, again.findViewById<View>(R.id.txt_get_started_a4).visibility)
    }

    @Test
    fun rowOpensItsPageAndDeleteAsksThenRemovesRowAndFolder() {
        val server = startServer()
        PPDataModel.isInitialRun = true
        add(1); add(2)
        val c = home()
        val a = c.get()
        val list = a.findViewById<ViewGroup>(R.id.rv_instrument_list)
        assertEquals(listOf("M-1", "M-2"), rows(list))
        // Row 1 is M-2, so its page must show that model number.
        list.getChildAt(1).performClick()
        assertEquals("M-2", follow<ActivitySceneD>(a).findViewById<TextView>(R.id.txt_model_number_d).text)

        // the one just shown on top: Cancel keeps it, OK drops row and folder
        for (button in listOf(BUTTON_NEGATIVE, BUTTON_POSITIVE)) {
            // The row is looked up again on each pass; after Cancel it is still M-2.
            list.getChildAt(1).findViewById<View>(R.id.btn_delete_instrument_a4).performClick()
            dialog().getButton(button).performClick()
        }
        assertEquals(listOf("M-1"), rows(list))
        // Deleting the row also removes the instrument's folder.
        assertFalse(File(PPDataModel.getInstrumentsDir(), "2").exists())

        // two added while away show on return, and the list is told of both
        c.pause().stop()
        add(3); add(4)
        // Counts the items the adapter reports as inserted, over all calls.
        var told = 0
        (list as RecyclerView).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { told += itemCount }
        })
        c.start().resume()
        assertEquals(listOf("M-1", "M-3", "M-4"), rows(list))
        // Two inserted items must be reported, whether in one range or two.
        assertEquals(2, told)
        server.stop()
    }

    @Test
    fun topInstrumentsNewPhotoRenewsItsThumbnail() {
        PPDataModel.isInitialRun = true
        val dir = PPDataModel.getInstrumentsDir()
        // Writes a square JPEG of the given side, making parent folders first.
        fun jpeg(path: String, side: Int) = File(path).also { it.parentFile!!.mkdirs() }.let { ImageIO.write(BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // both with a photo and an old 1-pixel thumbnail; the photo of 2, on top, was changed
        PPDataModel.instrumentList = ArrayList((1..2).map { PPDataModel.Instrument(it, "S", "M-$it", "", "", "", false, false).apply { imageInfoList[0].imageName = "Img_0.jpg" } })
        for (id in 1..2) { jpeg("$dir/$id/Img_0_small.jpg", 40); jpeg("$dir/$id/thumb.jpg", 1) }
        // Instrument 2 is the top one and is flagged as having a changed header.
        PPDataModel.topViewInstrumentID = 2
        PPDataModel.isTopViewHeaderUpdated = true
        assertEquals(listOf("M-1", "M-2"), rows(home().get().findViewById(R.id.rv_instrument_list)))
        // Only instrument 2's thumbnail is rebuilt from its 40 px photo; instrument 1 keeps its
        // 1-pixel one.
        assertEquals(listOf(true, false), (1..2).map { BitmapFactory.decodeFile("$dir/$it/thumb.jpg").width == 1 })
        // Home clears the flag after it renews the thumbnail.
        assertFalse(PPDataModel.isTopViewHeaderUpdated)
    }

    @Test
    fun tenthRunAsksForReviewOnce() {
        PPDataModel.isInitialRun = true
        // With the run count at `kReviewReqCount`, this launch asks for a review.
        PPDataModel.countRun = kReviewReqCount
        val c = home()
        val d = dialog()
        // Item 0 of the review dialog opens the store.
        d.listView.performItemClick(null, 0, 0)
        val intent = shadowOf(c.get()).nextStartedActivity
        // The view intent targets the store app's package.
        assertEquals(Intent.ACTION_VIEW to "com.android.vending", intent.action to intent.`package`)
        c.pause().resume()
        // Pausing and resuming shows no new dialog, so the request is made only once.
        assertSame(d, ShadowDialog.getLatestDialog())
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        PPDataModel.isInitialRun = true
        val a = home().get()
        // The first back press only shows the toast.
        a.onBackPressed()
        assertEquals(a.getString(R.string.toast_a_backToExit), ShadowToast.getTextOfLatestToast())
        // The two seconds pass, so the next press counts as a first press again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        // A second press inside the window finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
