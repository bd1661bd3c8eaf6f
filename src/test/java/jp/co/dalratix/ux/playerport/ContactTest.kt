package jp.co.dalratix.ux.playerport

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.TimeUnit
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.FragmentK3
import jp.co.dalratix.ux.playerport.service.faqList
import jp.co.dalratix.ux.playerport.service.lastSuggestionSendTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ContactTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    private fun sceneD(setup: Boolean = true) = run {
        GlobalApplication.instance?.initialize()
        PPDataModel.addInstrument(PPDataModel.Instrument(1, "APX series", "APX600", "", "", "", false, false))
        PPDataModel.topViewInstrumentID = 1
        Robolectric.buildActivity(ActivitySceneD::class.java).apply { if (setup) setup() }
    }

    @Test
    @Config(qualifiers = "h640dp") // a phone's height: the default leaves the list no room below the header
    fun faqListFiltersAndOpensDetail() {
        faqList.clear()
        val d = sceneD().get()
        click(d, R.id.btn_tab_bar_item_faq)
        val list = d.findViewById<RecyclerView>(R.id.rv_faq_list)
        waitUntil { list.adapter?.itemCount == 5 }
        d.findViewById<EditText>(R.id.editText_faq_text).setText("SIGN")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf("Why should I sign in?"), (0 until list.childCount).flatMap { texts(list.getChildAt(it)) })
        list.getChildAt(0).performClick()
        val detail = follow<ActivityWebView>(d)
        assertEquals(listOf("Why should I sign in?", "Signing in registers your instruments to your account."),
            listOf(R.id.txt_faq_question, R.id.txt_faq_answer).map { detail.findViewById<TextView>(it).text.toString() })
    }

    @Test
    @Config(qualifiers = "h560dp") // the list shows two of the five
    fun faqPulledWhileLoadingListsEachOnceAndReloadingEmptiesTheList() {
        faqList.clear()
        val c = sceneD(setup = false).create().start() // the FAQ list is asked for
        val d = c.get()
        val swipe = d.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        fun pull() { swipe.isRefreshing = true; listener.onRefresh() } // as the gesture does
        pull()
        Thread.sleep(1000) // the list, read on the main thread, changes only there
        assertEquals(0, faqList.size)
        c.resume().visible()
        click(d, R.id.btn_tab_bar_item_faq)
        val list = d.findViewById<RecyclerView>(R.id.rv_faq_list)
        waitUntil { list.adapter != null && !swipe.isRefreshing }
        assertEquals(5, list.adapter!!.itemCount) // both downloads ran; each FAQ is listed once

        startServer().stop() // the next reload fails; meanwhile a row is tapped and the list scrolled
        pull()
        list.getChildAt(0).performClick()
        list.scrollBy(0, 500)
        assertEquals(0, list.childCount)
        assertEquals("", follow<ActivityWebView>(d).findViewById<TextView>(R.id.txt_faq_question).text.toString())
    }

    @Test
    fun suggestionSentThenNotAgainWithinAMinute() {
        lastSuggestionSendTime = null
        val d = sceneD()
        click(d.get(), R.id.btn_tab_bar_item_contact)
        for (wait in listOf(0L, 59L, 1L)) {
            ShadowLooper.idleMainLooper(wait, TimeUnit.SECONDS)
            d.pause().resume()
            click(d.get(), R.id.btn_suggest)
            val c = follow<ActivitySceneC>(d.get())
            c.findViewById<EditText>(R.id.editText_suggestion).setText("More tunings, please")
            click(c, R.id.btn_send_suggestion)
            waitUntil { top(c) is FragmentK3 }
        }
        // the second, 59 s after the first, showed the thanks page without sending
        assertEquals(List(2) { "APX600" to "More tunings, please" }, server.suggestions)
        fun typed() = Robolectric.buildActivity(ActivitySceneC::class.java, Intent().putExtra("isSceneK", true)).setup().also {
            it.get().findViewById<EditText>(R.id.editText_suggestion).setText("A capo, too")
        }
        // leaving while a suggestion is sent (and fails)
        lastSuggestionSendTime = null
        val left = typed()
        leaveDuringCall({ click(left.get(), R.id.btn_send_suggestion) }) { left.pause().stop().destroy() }
        // going to the background at once: the thanks page shows on return
        val away = typed()
        away.get().findViewById<View>(R.id.btn_send_suggestion).performClick()
        away.pause().stop()
        waitUntil { lastSuggestionSendTime != null }
        away.restart().resume()
        waitUntil { top(away.get()) is FragmentK3 }
    }
}
