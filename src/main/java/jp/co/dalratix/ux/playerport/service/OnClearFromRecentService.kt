package jp.co.dalratix.ux.playerport.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import jp.co.dalratix.ux.playerport.ActivitySceneE7

/**
 * Started by GlobalApplication. When the app is swiped away from the recent apps while the crop
 * screen is open, that screen cancels its trimming so a new, uncropped image is not left behind.
 */
class OnClearFromRecentService : Service() {

    companion object {
        var instance: OnClearFromRecentService? = null
            private set
    }

    private var trimActivity: ActivitySceneE7? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    fun setTrimActivity(activity: ActivitySceneE7?) {
        trimActivity = activity
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        trimActivity?.cancelTrimming()
        trimActivity = null
        stopSelf()
    }
}
