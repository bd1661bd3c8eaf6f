package jp.co.dalratix.ux.playerport

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import jp.co.dalratix.ux.playerport.fragments.FragmentB1
import jp.co.dalratix.ux.playerport.fragments.FragmentB2
import jp.co.dalratix.ux.playerport.fragments.FragmentB3
import jp.co.dalratix.ux.playerport.fragments.FragmentB6
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AddInstrumentTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    /** Puts a size x size picture, drawn by draw, in front of the stand-in camera. */
    private fun picture(size: Int, draw: Graphics2D.() -> Unit) {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply(draw).dispose()
        val file = File.createTempFile("picture", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty("cameraview.picture", file.path)
    }

    private fun sceneB(): ActivitySceneB {
        GlobalApplication.instance?.initialize()
        return Robolectric.buildActivity(ActivitySceneB::class.java).setup().get()
    }

    @Test
    fun photoShowsGuitarKindsAndSeriesBestFirst() {
        // the stand-in's colour of TRB basses; its best kind for it, drums, is no guitar kind
        picture(64) { color = Color(0xc8ccc3); fillRect(0, 0, 64, 64) }
        val b = sceneB()
        click(b, R.id.btn_camera_shutter_b1)
        waitUntil { top(b) is FragmentB2 }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        fun shown(id: Int) = (b.findViewById<RecyclerView>(id).layoutManager as LinearLayoutManager).run {
            findViewByPosition(findFirstVisibleItemPosition())!!.findViewById<TextView>(R.id.txt_category).text.toString()
        }
        assertEquals(listOf("Electric Basses", "TRB series"), listOf(shown(R.id.rv_category1), shown(R.id.rv_category2)))
        assertEquals("Classical Guitars", b.modelPredictionResult[1].name)
        // the second kind and its second series stay picked after going on and coming back
        for (id in listOf(R.id.rv_category1, R.id.rv_category2)) {
            (b.findViewById<RecyclerView>(id).layoutManager as LinearLayoutManager).findViewByPosition(0)!!.findViewById<View>(R.id.btn_next_category).performClick()
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        }
        val picked = listOf("Classical Guitars", b.modelPredictionResult[1].children[1].name)
        assertEquals(picked, listOf(shown(R.id.rv_category1), shown(R.id.rv_category2)))
        click(b, R.id.btn_next_b2)
        assertTrue(top(b) is FragmentB3)
        click(b, R.id.btn_back_b3)
        assertEquals(picked, listOf(shown(R.id.rv_category1), shown(R.id.rv_category2)))
        // back twice at once, before the picture on the results screen is shown
        click(b, R.id.btn_next_b2)
        b.onBackPressed()
        b.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(top(b) is FragmentB1)
        // leaving while a picture is decoded, then while one is scanned
        for (scanning in listOf(false, true)) {
            val left = Robolectric.buildActivity(ActivitySceneB::class.java).setup()
            val shutter = left.get().findViewById<View>(R.id.btn_camera_shutter_b1)
            shutter.performClick()
            while (shutter.isEnabled || scanning && !left.get().operationInProgress) shadowOf(Looper.getMainLooper()).runOneTask()
            left.pause().stop().destroy()
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        }
    }

    @Test
    fun labelPhotoFillsModelNumber() {
        picture(320) {
            color = Color.WHITE; fillRect(0, 0, 320, 320)
            color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.BOLD, 60); drawString("APX600", 20, 180)
        }
        val b = sceneB()
        Helper.replaceFragment(FragmentB3.newInstance(7), b.supportFragmentManager)
        shadowOf(Looper.getMainLooper()).idle()
        click(b, R.id.btn_camera_ocr_b3)
        val camera = follow<ActivityCameraView>(b)
        click(camera, R.id.btn_camera_shutter)
        assertTrue(camera.isFinishing)
        shadowOf(b).receiveResult(camera.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        waitUntil(30000) { b.findViewById<EditText>(R.id.editText_model_num).text.toString() == "APX600" }
        assertTrue(b.findViewById<TextView>(R.id.btn_next_b3).isEnabled)
    }

    @Test
    fun typedPartPicksModelNumberAndSeries() {
        val b = sceneB()
        Helper.replaceFragment(FragmentB3.newInstance(7), b.supportFragmentManager)
        shadowOf(Looper.getMainLooper()).idle()
        val guide = b.findViewById<ImageView>(R.id.img_instrument_guide).drawable as BitmapDrawable
        assertEquals(R.drawable.guide_7, shadowOf(guide.bitmap).createdFromResId)
        val field = b.findViewById<EditText>(R.id.editText_model_num)
        val list = b.findViewById<RecyclerView>(R.id.rv_model_number_list)
        fun shown() = if (list.visibility != View.VISIBLE) emptyList() else (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }
        field.setText("cpx6000")  // no such model number
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), shown())
        field.setText("px600")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("APX600", "APX600FM", "CPX600"), shown())
        assertFalse(b.findViewById<View>(R.id.btn_next_b3).isEnabled)
        list.getChildAt(2).performClick()
        assertEquals("CPX600", field.text.toString())
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.img_check_mark_b3_on).visibility)
        click(b, R.id.btn_next_b3)
        waitUntil { top(b) is FragmentB6 }
        assertEquals(listOf("CPX series", "CPX600"), listOf(R.id.txt_model_series_b6, R.id.txt_model_number_b6).map { b.findViewById<TextView>(it).text.toString() })
        fun entered() = Robolectric.buildActivity(ActivitySceneB::class.java).setup().also {
            Helper.replaceFragment(FragmentB3.newInstance(7), it.get().supportFragmentManager)
            shadowOf(Looper.getMainLooper()).idle()
            it.get().findViewById<EditText>(R.id.editText_model_num).setText("CPX600")
        }
        // leaving while the series is looked up
        val left = entered()
        leaveDuringCall({ click(left.get(), R.id.btn_next_b3) }) { left.pause().stop().destroy() }
        // going to the background at once: the next screen shows on return
        val away = entered()
        away.get().findViewById<View>(R.id.btn_next_b3).performClick()
        away.pause().stop()
        waitUntil { !away.get().operationInProgress }
        away.restart().resume()
        waitUntil { top(away.get()) is FragmentB6 }
    }
}
