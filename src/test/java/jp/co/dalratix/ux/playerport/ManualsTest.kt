/*
 * Checks PDFs shown in the app's bundled PDF.js viewer, whose URL is the viewer asset followed by
 * the PDF's location. The dialog helpers act on the latest dialog: `answer` finds its first
 * EditText and presses OK, and `pick` clicks a list entry. Both idle the main looper so posted
 * results land before the next check. The long test follows a manual from the search page through
 * a cut-off download and a good one, then lists, opens, renames and deletes it on the manuals tab.
 */
package jp.co.dalratix.ux.playerport

import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.data.modelNumberList
import jp.co.dalratix.ux.playerport.service.WebAPIBaseURL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ManualsTest {
    /**
     * Every expected viewer URL is this prefix plus the PDF's location.
     */
    private val viewer = "file:///android_asset/pdfjs/web/viewer.html?file="

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * A depth-first search that returns the first EditText found, or null if the tree holds none.
     */
    private fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /** Types the name into the open name dialog and presses OK. */
    private fun answer(name: String) {
        editText(dialog().window!!.decorView)!!.setText(name)
        ok()
    }

    private fun ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks an entry of the open menu dialog. */
    private fun pick(which: Int) {
        dialog().listView.performItemClick(null, which, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingsLicencesOpenBundledPdfInViewer() {
        val home = home()
        click(home, R.id.btn_settings_a4)
        click(home, R.id.btn_settings_open_source)
        val web = follow<ActivityWebView>(home)
        assertEquals(viewer + "AndroidLicense.pdf", shadowOf(web.webView).lastLoadedUrl)
        // Opening each asset throws if it is not bundled.
        listOf("pdfjs/web/viewer.html", "AndroidLicense.pdf").forEach { web.assets.open(it).close() }
        // The page may finish after the user has left the screen.
        val client = shadowOf(web.webView).webViewClient
        // `commitNow` removes the fragment at once, so the callback below runs with the screen
        // already gone.
        web.supportFragmentManager.run { beginTransaction().remove(findFragmentById(R.id.content_view)!!).commitNow() }
        // There is no assertion: the test passes as long as this call does not throw.
        client.onPageFinished(web.webView, viewer + "AndroidLicense.pdf")
    }

    // A phone-sized screen: the default 320x470 dp leaves the manuals list no height.
    @Test
    @Config(qualifiers = "w360dp-h760dp")
    fun searchedManualIsSavedOpenedListedRenamedAndDeleted() {
        val server = startServer()
        GlobalApplication.instance!!.initialize()
        // A fresh ID keeps the instrument distinct from any left by the reset.
        val id = PPDataModel.nextInstrumentID
        PPDataModel.instrumentList = arrayListOf(PPDataModel.Instrument(id, "", modelNumberList.first(), "", "N", "Online", false, false))
        PPDataModel.topViewInstrumentID = id
        // The manuals folder is made up front for the saved PDF.
        File(PPDataModel.manualsDir).mkdirs()
        val sceneD = Robolectric.buildActivity(ActivitySceneD::class.java).setup()
        val d = sceneD.get()
        click(d, R.id.btn_tab_bar_item_manuals)
        click(d, R.id.btn_manual_search)

        // The search page's link to a PDF opens it in the viewer; Save then names and downloads it.
        val search = follow<ActivityWebView>(d)
        val webView = search.webView!!
        val pdf = WebAPIBaseURL.MANUAL.value + "owners_manual.pdf"
        // The search page finishes loading before its link is followed.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        // true: the viewer's load is kept and the link's own navigation to the raw PDF dropped
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(pdf)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }))
        shadowOf(Looper.getMainLooper()).idle()
        // The viewer now loads the remote PDF.
        assertEquals(viewer + pdf, shadowOf(webView).lastLoadedUrl)

        // A download cut off midway shows the save error, opens nothing and leaves no partial PDF.
        val cut = ServerSocket(0)
        thread {
            cut.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader()
                // Reads the request headers up to the blank line that ends them.
                while (request.readLine().isNotEmpty()) continue
                // It promises 100000 bytes but sends only a few, and leaving `use` closes the
                // socket, which cuts the body.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n%PDF-1.4\n".toByteArray())
            }
        }
        // Points the app's download base at the cut-off socket; it is set back to the stub server
        // below.
        System.setProperty("playerport.server", "http://127.0.0.1:${cut.localPort}")
        click(search, R.id.btn_save_manual)
        answer("Torn")
        // Idles in steps until the save-error dialog shows.
        waitUntil {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            dialog().findViewById<TextView>(android.R.id.message)?.text == search.getString(R.string.alert_message_save_error)
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The viewer still shows the remote PDF, and no file is left behind.
        assertEquals(viewer + pdf, shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf<File>(), PPDataModel.manualsDirFiles)
        cut.close()
        System.setProperty("playerport.server", server.baseUrl)

        click(search, R.id.btn_save_manual)
        answer("Guide")
        // The saved file is named from the typed name plus `.pdf`.
        val saved = File(PPDataModel.manualsDir, "Guide.pdf")
        waitUntil {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // The wait ends once the viewer loads the local file.
            shadowOf(webView).lastLoadedUrl == viewer + saved.path
        }
        // The bytes must match the stub server's copy exactly.
        assertArrayEquals(File("stubs/server/manuals/owners_manual.pdf").readBytes(), saved.readBytes())
        server.stop()

        // Back on the manuals tab: listed, opened, renamed, deleted.
        sceneD.pause().resume()
        val list = d.findViewById<RecyclerView>(R.id.rv_manual_list)
        // It idles first so the list has laid out its rows.
        fun names(): List<String> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txt_manual_name).text.toString() }
        }
        assertEquals(listOf("Guide.pdf"), names())
        list.getChildAt(0).performClick()
        assertEquals(viewer + saved.path, shadowOf(follow<ActivityWebView>(d).webView).lastLoadedUrl)

        list.getChildAt(0).findViewById<View>(R.id.btn_edit_manual).performClick()
        // Entry 0 of the row's menu renames the manual.
        pick(0)
        answer("Neck")
        assertEquals(listOf("Neck.pdf"), PPDataModel.manualsDirFiles.map { it.name })
        assertEquals(listOf("Neck.pdf"), names())

        list.getChildAt(0).findViewById<View>(R.id.btn_edit_manual).performClick()
        // Entry 1 deletes it, after an OK.
        pick(1)
        ok()
        assertEquals(listOf<File>(), PPDataModel.manualsDirFiles)
        assertEquals(listOf<String>(), names())
    }
}
