package jp.co.dalratix.ux.playerport

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.FragmentC6
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.getRegUserParameters
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Signs up an account at the web service, as the app does; gives its user id and token. */
fun registerAccount(email: String, password: String) = runBlocking {
    APIRequestFactory.myAccountAPI.postRegUserAsync(getRegUserParameters(email, password, "A", "B", "1")).await().body()!!
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = startServer()

    @Before
    fun init() {
        GlobalApplication.instance?.initialize()
    }

    @After
    fun stop() = server.stop()

    private fun type(c: ActivitySceneC, vararg pairs: Pair<Int, String>) =
        pairs.forEach { c.findViewById<EditText>(it.first).setText(it.second) }

    private fun shown(c: ActivitySceneC, id: Int) = c.findViewById<View>(id).visibility == View.VISIBLE

    private fun enabled(c: ActivitySceneC, id: Int) = c.findViewById<View>(id).isEnabled

    private fun alert() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun signIn(email: String, password: String): ActivitySceneC {
        val c = Robolectric.buildActivity(ActivitySceneC::class.java).setup().get()
        type(c, R.id.editText_login_email to email, R.id.editText_login_password to password)
        click(c, R.id.btn_sign_in)
        waitUntil { c.isFinishing || enabled(c, R.id.btn_sign_in) }
        return c
    }

    @Test
    fun signInWithRightWrongAndEmptyPassword() {
        val account = registerAccount("ann@example.com", "secret1")
        for (c in listOf(signIn("ann@example.com", "secret2"), signIn("ann@example.com", ""))) {
            assertTrue(shown(c, R.id.txt_incorrect_login))
            assertFalse(c.isFinishing || PPDataModel.isSignedIn)
        }
        assertTrue(signIn("ann@example.com", "secret1").isFinishing)
        assertTrue(PPDataModel.isSignedIn)
        assertEquals(account.userid, PPDataModel.userID)
        assertEquals(account.userid, server.tokens[PPDataModel.authToken])
        // leaving while signing in
        val left = Robolectric.buildActivity(ActivitySceneC::class.java).setup()
        type(left.get(), R.id.editText_login_email to "ann@example.com", R.id.editText_login_password to "secret1")
        leaveDuringCall({ click(left.get(), R.id.btn_sign_in) }) { left.pause().stop().destroy() }
    }

    @Test
    fun signUpNewExistingAndIncomplete() {
        registerAccount("ann@example.com", "secret1")
        val c = Robolectric.buildActivity(ActivitySceneC::class.java).setup().get()
        listOf(R.id.btn_new_user, R.id.btn_privacy_checkBox_c3, R.id.btn_over_18).forEach { click(c, it) }
        type(c, R.id.editText_email to "bob@example.com", R.id.editText_password to "secret2",
            R.id.editText_first_name to "Bob", R.id.editText_last_name to "Ray")
        click(c, R.id.btn_register_new_user)
        assertEquals(c.getString(Helper.ErrorMessage.FILL_ALL_FIELDS.value), alert())

        type(c, R.id.editText_email to "ann@example.com", R.id.editText_zip_code to "10001")
        click(c, R.id.btn_register_new_user)
        waitUntil { shown(c, R.id.txt_email_exists) && enabled(c, R.id.btn_register_new_user) }
        assertFalse(PPDataModel.isSignedIn)

        type(c, R.id.editText_email to "bob@example.com")
        click(c, R.id.btn_register_new_user)
        waitUntil { top(c) is FragmentC6 }
        assertTrue(PPDataModel.isSignedIn)
        assertEquals(server.accounts["bob@example.com"]!!.second, PPDataModel.userID)
        click(c, R.id.btn_ok_c6)
        assertTrue(c.isFinishing)
    }

    @Test
    fun signOutForgetsTheAccount() {
        PPDataModel.isSignedIn = true
        PPDataModel.userID = "1"
        PPDataModel.authToken = "t"
        val h = Robolectric.buildActivity(ActivitySceneH::class.java).setup().get()
        click(h, R.id.btn_sign_out)
        assertFalse(PPDataModel.isSignedIn)
        assertEquals("", PPDataModel.userID + PPDataModel.authToken)
        assertTrue(h.isFinishing)
    }
}
