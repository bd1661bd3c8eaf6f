/*
 * Checks that the splash finishes and hands over to ActivitySceneA. Its top fragment is FragmentA2
 * on the first start and FragmentA4 once PPDataModel.isInitialRun is set, and PPDataModel.countRun
 * rises by one with each start.
 */
package jp.co.dalratix.ux.playerport

import java.util.concurrent.TimeUnit
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.FragmentA2
import jp.co.dalratix.ux.playerport.fragments.FragmentA4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun start(): ActivitySceneA {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // Runs four seconds of looper time so the splash's delayed hand-over fires before the
        // finishing check.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertTrue(splash.isFinishing)
        return follow(splash)
    }

    @Test
    fun splashLeadsToAgreementFirstThenHome() {
        assertTrue(top(start()) is FragmentA2)
        assertEquals(1, PPDataModel.countRun)

        PPDataModel.isInitialRun = true
        assertTrue(top(start()) is FragmentA4)
        assertEquals(2, PPDataModel.countRun)
    }
}
