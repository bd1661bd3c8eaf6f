/*
 * Checks an instrument's page, ActivitySceneD, for instrument 7 with model "AB 100", which each
 * test adds after resetting the app. A local server is started when the test object is made and
 * stopped after each test. `page` opens the screen, optionally flagged as a just-added instrument,
 * then idles the main looper for a second so posted work runs. The tests cover the tab bar, the
 * one-time welcome panel, the signed-out redirect to the account screens and the troubleshooting
 * link.
 */
package jp.co.dalratix.ux.playerport

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InstrumentPageTest {
    /**
     * JUnit makes a new test object for each test, so every test gets its own server, and `end`
     * stops it.
     */
    private val server = startServer()

    @Before
    fun init() {
        GlobalApplication.instance!!.initialize()
        PPDataModel.addInstrument(PPDataModel.Instrument(7, "S", "AB 100", "", "", "", false, false))
        PPDataModel.topViewInstrumentID = 7
        File(PPDataModel.getInstrumentsDir(), "7/manuals").mkdirs()  // as adding one makes it
    }

    @After
    fun end() = server.stop()

    private fun page(isNew: Boolean = false): ActivitySceneD {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivitySceneD::class.java).putExtra("isNewInstrument", isNew)
        return Robolectric.buildActivity(ActivitySceneD::class.java, intent).setup().get()
            .also { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
    }

    private fun welcome(d: ActivitySceneD) = d.findViewById<View>(R.id.content_view_welcome).visibility

    @Test
    fun eachTabShowsItsContentAndTitle() {
        val d = page()
        // Ids are looked up by name, so one loop can build each tab's button, title and content
        // ids.
        fun id(name: String, type: String = "id") = d.resources.getIdentifier(name, type, d.packageName)
        val kinds = mapOf("manuals" to FragmentG1::class, "faq" to FragmentJ1::class, "contact" to FragmentK1::class, "tips" to FragmentWebView::class)
        for ((tab, kind) in kinds) {
            click(d, id("btn_tab_bar_item_$tab"))
            assertEquals(d.getString(id("txt_top_view_title_$tab", "string")), d.findViewById<TextView>(R.id.txt_content_view_title).text)
            // Only the selected tab's content view is visible.
            kinds.keys.forEach { assertEquals(it == tab, d.findViewById<View>(id("content_view_$it")).visibility == View.VISIBLE) }
            assertTrue(kind.isInstance(d.supportFragmentManager.findFragmentById(id("content_view_$tab"))))
        }
    }

    @Test
    fun welcomeShowsOnFirstVisitOnly() {
        PPDataModel.isSignedIn = true
        val d = page()
        assertEquals(View.VISIBLE, welcome(d))
        // After five seconds of looper time the welcome panel is hidden.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(View.GONE, welcome(d))
        // A second visit to the page does not show it again.
        assertEquals(View.GONE, welcome(page()))
    }

    @Test
    fun justAddedInstrumentSignedOutOpensAccountWelcome() {
        // A just-added instrument opened while signed out leads to the account screen's first
        // fragment.
        assertTrue(top(follow<ActivitySceneC>(page(isNew = true))) is FragmentC1)
        // Without the new flag, nothing is started.
        assertNull(shadowOf(page()).nextStartedActivity)
        PPDataModel.isSignedIn = true
        assertNull(shadowOf(page(isNew = true)).nextStartedActivity)
    }

    @Test
    fun troubleshootSignsInFirstThenOpensInquiry() {
        val out = page()
        click(out, R.id.btn_tab_bar_item_contact)
        click(out, R.id.btn_troubleshoot)
        assertTrue(top(follow<ActivitySceneC>(out)) is FragmentC2)

        PPDataModel.isSignedIn = true
        PPDataModel.userID = "u1"
        val d = page()
        click(d, R.id.btn_tab_bar_item_contact)
        click(d, R.id.btn_troubleshoot)
        val web = follow<ActivityWebView>(d)
        val url = shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The URL carries the user ID and the model name URL-encoded, so "AB 100" ends it as
        // `modelname=AB%20100`.
        assertTrue(url, url.contains("userid=u1&") && url.endsWith("modelname=AB%20100"))
    }
}
