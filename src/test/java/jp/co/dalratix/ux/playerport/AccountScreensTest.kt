package jp.co.dalratix.ux.playerport

import android.content.Intent
import android.view.View
import jp.co.dalratix.ux.playerport.fragments.*
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private fun sceneC(newInstrument: Boolean = false): ActivitySceneC {
        GlobalApplication.instance!!.initialize()
        val intent = Intent().apply { if (newInstrument) putExtra("isNewInstrument", true) }
        return Robolectric.buildActivity(ActivitySceneC::class.java, intent).setup().get()
    }

    /** Ticks the privacy check box of C3, which enables its age buttons. */
    private fun tick(c: ActivitySceneC) {
        assertTrue(top(c) is FragmentC3)
        assertFalse(c.findViewById<View>(R.id.btn_over_18).isEnabled)
        click(c, R.id.btn_privacy_checkBox_c3)
    }

    @Test
    fun newUserWalksAgePagesAndBack() {
        val c = sceneC()
        assertTrue(top(c) is FragmentC2)
        click(c, R.id.btn_new_user)
        tick(c)
        click(c, R.id.btn_under_18)
        assertTrue(top(c) is FragmentC8)
        click(c, R.id.btn_back_c8)
        tick(c)
        click(c, R.id.btn_over_18)
        assertTrue(top(c) is FragmentC5)
        click(c, R.id.btn_back_c5)
        tick(c)
        click(c, R.id.btn_back_c3)
        assertTrue(top(c) is FragmentC2)
        click(c, R.id.btn_new_user)
        tick(c)
        click(c, R.id.btn_under_18)
        click(c, R.id.btn_exit_c8)
        assertTrue(c.isFinishing)
    }

    @Test
    fun welcomeLeadsToSignInAndLeaves() {
        val c = sceneC(true)
        assertTrue(top(c) is FragmentC1)
        click(c, R.id.btn_create_account)
        assertTrue(top(c) is FragmentC2)
        click(c, R.id.btn_close_c2)
        assertTrue(top(c) is FragmentC1)
        click(c, R.id.btn_not_now)
        assertTrue(c.isFinishing)
        val closed = sceneC(true)
        click(closed, R.id.btn_close_c1)
        assertTrue(closed.isFinishing)
    }
}
