package jp.co.dalratix.ux.playerport

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.net.InetAddress
import java.net.ServerSocket
import jp.co.dalratix.ux.playerport.data.PPDataModel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Runs the main looper until cond holds, letting the app's network calls on other threads finish. */
fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Starts the stand-in web services and points the app at them, as the start does. */
fun startServer(): StubServer = StubServer().also {
    it.start()
    System.setProperty("playerport.server", it.baseUrl)
}

/** Starts the app past the agreement: the home screen, as the splash leaves it. */
fun home(): ActivitySceneA {
    GlobalApplication.instance!!.initialize()
    PPDataModel.isInitialRun = true
    return Robolectric.buildActivity(ActivitySceneA::class.java).setup().get()
}

/** Creates and shows the activity that `from` started last, as Android would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> follow(from: Activity): T {
    val intent = shadowOf(from).nextStartedActivity
        ?: throw AssertionError("${from.javaClass.simpleName} started no activity")
    val type = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The fragment on top of an activity's container. */
fun top(activity: FragmentActivity) = Helper.getCurrentFragment(activity.supportFragmentManager)

/** Clicks the view with this id, found in the activity's whole view tree, then runs the main looper. */
fun click(activity: Activity, id: Int) {
    val view = activity.findViewById<View>(id) ?: throw AssertionError("no view ${activity.resources.getResourceEntryName(id)}")
    assertTrue("${activity.resources.getResourceEntryName(id)} is disabled", view.isEnabled)
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The visible texts on screen, for asserting what the user sees. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView -> listOf(view.text.toString())
    else -> emptyList()
}

/**
 * Runs click, which starts a web call, and holds the call until the user has left (leave); then
 * drops the connection and runs the main looper once the failed call's result is back there. A
 * crash, an exception that a coroutine on the main thread let go, fails the test.
 */
fun leaveDuringCall(click: () -> Unit, leave: () -> Unit) {
    val main = shadowOf(Looper.getMainLooper())
    val server = System.getProperty("playerport.server")
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { held ->
        System.setProperty("playerport.server", "http://127.0.0.1:${held.localPort}")
        click()
        held.soTimeout = 10000
        held.accept().use {
            System.setProperty("playerport.server", server)
            leave()
            main.idle()
        }
    }
    val end = System.currentTimeMillis() + 10000
    while (main.isIdle) {
        assertTrue("no result in 10000 ms", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
    val thread = Thread.currentThread()
    val handler = thread.uncaughtExceptionHandler
    var crash: Throwable? = null
    thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crash = e }
    try {
        main.idle()
    } finally {
        thread.uncaughtExceptionHandler = handler
    }
    crash?.let { throw it }
}
