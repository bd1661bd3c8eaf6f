/*
 * Drives the header-photo screens under Robolectric against a freshly reset data model. Each test
 * installs one instrument whose folder exists, builds activities, clicks through them and checks
 * the files in that folder and the first slot's image name. `photo` makes a 60x40 picture whose
 * red sides let a test tell whether cropping kept only the centre. `choose` and `pick` walk the
 * album path: the choice dialog, an optional storage-permission round trip, then a faked picker
 * result. `left` is the main leftover check: an empty folder and an empty slot name give exactly a
 * one-element list holding the empty name.
 */
package jp.co.dalratix.ux.playerport

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.RecyclerViewAdapterSceneDHeader
import jp.co.dalratix.ux.playerport.service.OnClearFromRecentService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Header photos: adding from the album and cropping (E2, E7), deleting, showing and sharing (E1). */
@RunWith(RobolectricTestRunner::class)
class HeaderPhotoTest {
    /**
     * The application is used for the cache folder, string lookups and shadows of the app and its
     * content resolver.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so it is recomputed on each read and follows whatever
     * `topViewInstrumentID` the current test's `instrument` call set.
     */
    private val dir get() = File(PPDataModel.getInstrumentsDir(), "${PPDataModel.topViewInstrumentID}")
    /**
     * It is read live on each use, so it sees any name the screens under test write into slot 0.
     */
    private val slot get() = PPDataModel.instrumentList[0].imageInfoList[0]
    private fun left() = dir.list()!!.toList() + slot.imageName // files of the instrument, then the slot's name
    /**
     * Runs the main-looper work that is due now, so dialog clicks and posted callbacks take effect
     * before the next step or assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The cast throws if the latest dialog is not an AlertDialog, which fails the test early.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Returns null when the image has no drawable or it is not a BitmapDrawable; the ImageView
     * cast throws for any other kind of view.
     */
    private fun bitmap(view: View) = ((view as ImageView).drawable as? BitmapDrawable)?.bitmap

    /**
     * Resets the app and makes a single instrument with a fresh ID both the whole list and the top
     * view; `photo` presets slot 0's file name, and the default empty name means no photo.
     */
    private fun instrument(photo: String = "") {
        GlobalApplication.instance!!.initialize()
        val item = PPDataModel.Instrument(PPDataModel.nextInstrumentID, "", "M-1", "", "", "", false, false)
        item.imageInfoList[0].imageName = photo
        PPDataModel.instrumentList = arrayListOf(item)
        PPDataModel.topViewInstrumentID = item.id
        // The folder must exist: `dir.list()` returns null for a missing folder and `left` would
        // throw on its `!!`.
        dir.mkdirs()
    }

    /** 60x40, PNG or JPEG by name, green with 8 px red sides: its centred square is all green. */
    private fun photo(file: File = File(app.cacheDir, "album.png")) = file.also {
        // Columns 0-7 and 52-59 are red and 8-51 are green, so the centred 40x40 square, columns
        // 10-49, is all green.
        val image = BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 60) for (y in 0 until 40) image.setRGB(x, y, if (x in 8 until 52) 0x00ff00 else 0xff0000)
        // The file extension picks the ImageIO writer, so a `.png` name gives PNG and a `.jpg`
        // name gives JPEG.
        ImageIO.write(image, it.extension, it)
    }

    /**
     * Builds activity T and runs its whole setup with the `imageID` extra set to 0.
     */
    private inline fun <reified T : Activity> open() =
        Robolectric.buildActivity(T::class.java, Intent(app, T::class.java).putExtra("imageID", 0)).setup().get()

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(from: Activity) = shadowOf(from).nextStartedActivity.let {
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<T>, it).setup()
    }

    /** Fills E2's first slot from the album, granting storage access when asked; gives the crop screen. */
    private fun pick(e2: ActivitySceneE2, photo: File): ActivitySceneE7 = choose(e2, photo).let { follow(e2) }

    /**
     * `choose` registers a stream for whatever URI it is given, so the content resolver shadow
     * serves the photo's bytes for the default one too.
     */
    private fun choose(e2: ActivitySceneE2, photo: File, uri: Uri = Uri.parse("content://media/external/images/media/1")) {
        click(e2, R.id.btn_edit_header_image_1)
        // Item 0 of the choice dialog is the album entry, as the first test's check of the
        // dialog's labels shows.
        dialog().listView.performItemClick(null, 0, 0)
        idle()
        var picker = shadowOf(e2).nextStartedActivityForResult
        // When the first started activity is not the picker, the screen asked for storage access
        // first: the test grants what it asked for and reports the grant, after which the picker
        // is started.
        if (picker.intent.action != Intent.ACTION_PICK) shadowOf(e2).lastRequestedPermission.let {
            shadowOf(app).grantPermissions(*it.requestedPermissions)
            e2.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
            picker = shadowOf(e2).nextStartedActivityForResult
        }
        // Registered before the result is delivered, so the screen can read the picked photo
        // through the content resolver when it handles the result.
        shadowOf(app.contentResolver).registerInputStream(uri, photo.inputStream())
        shadowOf(e2).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun albumPhotoIsCroppedAndShownInEditorHeaderAndHome() {
        val server = startServer()
        instrument()
        // Set as in the other tests that open home on its instrument list.
        PPDataModel.isInitialRun = true
        fun first(a: Activity, list: Int) = a.findViewById<RecyclerView>(list).getChildAt(0)
        val home = Robolectric.buildActivity(ActivitySceneA::class.java).setup()
        first(home.get(), R.id.rv_instrument_list).performClick()
        val d = next<ActivitySceneD>(home.get())
        // Home is paused and stopped as if the user had left it; it is restarted near the end to
        // check its thumbnail.
        home.pause().stop()
        first(d.get(), R.id.rv_header_carousel).performClick()
        val e1 = follow<ActivitySceneE1>(d.get())
        d.pause().stop()
        click(e1, R.id.btn_edit_header_e1)
        val e2 = next<ActivitySceneE2>(e1)
        val e7 = pick(e2.get(), photo())
        // The choice dialog lists the album first and the camera second.
        assertEquals(listOf(R.string.alert_select_image_album, R.string.alert_select_image_camera).map(app::getString),
            (0..1).map { dialog().listView.adapter.getItem(it).toString() })
        e2.pause().stop()
        click(e7, R.id.btn_save_e7)
        // Saving finishes the crop screen, so the test waits for that before checking files.
        waitUntil { e7.isFinishing }

        // The small copy's name is the slot's name with its extension replaced, so `Img_0.jpg`
        // gives `Img_0_small.jpg`.
        val small = BitmapFactory.decodeFile("$dir/${slot.imageName.substringBefore(".")}_small.jpg")
        // The saved copy is expected to be a square whose side is the screen width in pixels.
        val side = Helper.displayMetrics.widthPixels
        assertEquals(listOf(side, side), listOf(small.width, small.height))
        // Only what the outline showed is kept: the centre, without the red sides.
        assertTrue(listOf(0, side - 1).all { Color.red(small.getPixel(it, side / 2)) < 100 })
        // E2 is restarted so it shows the newly saved header.
        e2.restart().resume()
        assertEquals(side, bitmap(e2.get().findViewById(R.id.img_header))?.width)
        click(e2.get(), R.id.btn_close_e2)
        d.restart().resume()
        idle()
        // The first carousel page on the instrument page now shows a bitmap as wide as the screen.
        assertEquals(side, bitmap(first(d.get(), R.id.rv_header_carousel).findViewById(R.id.img_photo))?.width)
        home.restart().resume()
        idle()
        assertTrue(bitmap(first(home.get(), R.id.rv_instrument_list).findViewById(R.id.img_photo)) != null)
        server.stop()
    }

    @Test
    fun closedCropRemovedTaskOrPhotoThatCannotBeStoredLeavesNoImage() {
        instrument()
        // The service is built from the service intent the application had started, and `!!` fails
        // the test if none was started.
        val service = Robolectric.buildService(OnClearFromRecentService::class.java, shadowOf(app).nextStartedService!!).create().get()
        val e2 = open<ActivitySceneE2>()
        // The crop screen is closed at once without saving.
        click(pick(e2, photo()), R.id.btn_close_e7)
        assertEquals(listOf(""), left())

        pick(e2, photo())
        // The task is removed while the second crop screen is still open.
        service.onTaskRemoved(null)
        assertEquals(listOf(""), left())

        // The album names a file that can't be read: its error shows and no crop screen opens.
        val entry = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "album.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        })!!
        choose(e2, photo(), entry)
        assertEquals(app.getString(R.string.toast_e_album_error), ShadowToast.getTextOfLatestToast())
        // The next activity started is a picker again, not a crop screen.
        assertEquals(Intent.ACTION_PICK, shadowOf(e2).nextStartedActivity.action)
        assertEquals(listOf(""), left())

        // A camera picture that can't be written to the instrument's folder cancels.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(e2, R.id.btn_edit_header_image_1)
        // Item 1 of the choice dialog is the camera.
        dialog().listView.performItemClick(null, 1, 0)
        idle()
        val camera = follow<ActivityCameraView>(e2)
        // With the instrument's folder gone, writing the picture there fails.
        dir.deleteRecursively()
        click(camera, R.id.btn_camera_shutter)
        waitUntil { camera.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).resultCode)
        assertEquals("", slot.imageName)
    }

    @Test
    fun exifOrientationSixTurnsPhotoAQuarter() {
        instrument()
        val photo = photo(File(app.cacheDir, "album.jpg"))
        // EXIF orientation 6 means turning a quarter clockwise to display, so the 60x40 photo
        // should be shown 40 wide and 60 tall.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val shown = bitmap(pick(open<ActivitySceneE2>(), photo).findViewById(R.id.imageView))!!
        assertEquals(listOf(40, 60), listOf(shown.width, shown.height))
    }

    @Test
    fun deleteInEditorRemovesPhotoAndItsSmallCopy() {
        instrument("Img_0.jpg")
        // Both the photo and its small copy exist, so the check shows that a delete removes both
        // files.
        listOf("Img_0.jpg", "Img_0_small.jpg").forEach { photo(File(dir, it)) }
        val e2 = open<ActivitySceneE2>()
        click(e2, R.id.btn_delete_header_image)
        // The positive button confirms the delete.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(""), left())
        assertEquals(View.VISIBLE, e2.findViewById<View>(R.id.txt_no_image_e2).visibility)
    }

    @Test
    fun carouselPageReusedForPhotoZeroShowsItsPanelOverNoBackground() {
        instrument("Img_0.jpg")
        // Slot 1 gets a photo too, so the carousel has photos 0 and 1.
        PPDataModel.instrumentList = PPDataModel.instrumentList.onEach { it.imageInfoList[1].imageName = "Img_1.jpg" }
        listOf("Img_0_small.jpg", "Img_1_small.jpg").forEach { photo(File(dir, it)) }
        val d = Robolectric.buildActivity(ActivitySceneD::class.java).create().get() // not resumed: no carousel timer
        val carousel = d.findViewById<RecyclerView>(R.id.rv_header_carousel)
        val adapter = carousel.adapter as RecyclerViewAdapterSceneDHeader
        // one page shows photo 1, then is reused for photo 0 as the carousel scrolls
        val page = adapter.createViewHolder(carousel, 0)
        // Positions come from the activity's `carouselImageIDs`, so the holder is bound first for
        // photo 1 and then the same holder for photo 0.
        listOf(1, 0).forEach { adapter.bindViewHolder(page, d.carouselImageIDs.indexOf(it)) }
        assertEquals(View.VISIBLE, page.mViewInstrument.visibility)
        assertNull(bitmap(page.mImageBackground))
    }

    @Test
    fun headerScreenShowsPhotoAndSharesItThroughFileProvider() {
        instrument("Img_0.jpg")
        // Only the small copy is written, and it is what this check needs on disk.
        photo(File(dir, "Img_0_small.jpg"))
        val e1 = open<ActivitySceneE1>()
        assertTrue(bitmap(e1.findViewById(R.id.img_photo)) != null)
        click(e1, R.id.btn_share_e1)
        // The share goes through a chooser, and the send intent is carried as the chooser's
        // EXTRA_INTENT.
        val send = shadowOf(e1).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream URI must come from the app's FileProvider authority rather than a file path.
        assertTrue("${send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)}".startsWith("content://jp.co.dalratix.ux.playerport.provider/"))
    }
}
