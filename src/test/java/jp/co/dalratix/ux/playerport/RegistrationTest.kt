/*
 * Drives instrument registration in Robolectric against a local HTTP server that records what the
 * app sends. Each test gets its own server and a newly registered, signed-in account written into
 * PPDataModel before it runs. One test saves an instrument through FragmentB6 and checks three
 * things: the posted asset, the uploaded image and the next activity. The other checks which
 * pending instruments the splash registers at start.
 */
package jp.co.dalratix.ux.playerport

import com.otaliastudios.cameraview.PictureResult
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.data.modelNumberList
import jp.co.dalratix.ux.playerport.fragments.FragmentB6
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own server on a free port
     * and points the app at it.
     */
    private val server = startServer()
    private lateinit var number: String

    @Before
    fun signIn() {
        GlobalApplication.instance?.initialize()
        number = modelNumberList.first()
        val account = registerAccount("ann@example.com", "secret1")
        // The server accepts a registration only when the sent auth token maps to the sent user
        // id, so both must come from this account.
        PPDataModel.userID = account.userid
        PPDataModel.authToken = account.authtoken
        PPDataModel.isSignedIn = true
    }

    @After
    fun stop() = server.stop()

    @Test
    fun savedInstrumentIsRegistered() {
        val b = Robolectric.buildActivity(ActivitySceneB::class.java).setup().get()
        // A 40x30 PNG is the taken picture; the upload stores it under the model number, which the
        // image check reads back.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        b.instrumentPic = PictureResult(png.toByteArray())
        Helper.replaceFragment(FragmentB6.newInstance(Helper.DEFAULT_SERIES_NAME, number), b.supportFragmentManager)
        waitUntil { top(b) is FragmentB6 }
        listOf(R.id.btn_product_type_new, R.id.btn_purchase_source_store, R.id.btn_ok_b6).forEach { click(b, it) }
        waitUntil { PPDataModel.instrumentList.isNotEmpty() }

        val instrument = PPDataModel.instrumentList.single()
        assertTrue(instrument.isRegistered)
        val asset = server.registrations.single()
        // N and In Store follow from the new-product and store buttons clicked above.
        assertEquals(listOf(number, "N", "In Store", PPDataModel.userID),
            listOf("assetname", "prodstockclass", "prodpurchaseloc", "userid").map { asset.get(it).asString })
        assertTrue(server.images.containsKey(number) && File(instrument.getImagePath(0)).isFile)
        assertEquals(ActivitySceneD::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
    }

    @Test
    fun pendingInstrumentsAreRegisteredAtStart() {
        for (later in listOf(false, true)) {
            // The two instruments differ only in the last argument, false then true; only the
            // first is expected to be sent at start.
            PPDataModel.addInstrument(PPDataModel.Instrument(PPDataModel.nextInstrumentID, Helper.DEFAULT_SERIES_NAME, number, "", "N", "Other", false, later))
        }
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        waitUntil { PPDataModel.instrumentList[0].isRegistered }
        assertFalse(PPDataModel.instrumentList[1].isRegistered)
        assertEquals(1, server.registrations.size)
        // An instrument whose flag has changed is saved in its place.
        PPDataModel.updateInstrument(PPDataModel.instrumentList[1].apply { isRegistered = true })
        assertTrue(PPDataModel.instrumentList[1].isRegistered)
    }
}
