/*
 * Keeps the Application object in a static instance and runs the one-time setup that the splash
 * screen starts. The setup initialises the data model, applies the analytics preference to
 * Firebase and Adjust, starts a service, loads model numbers from a bundled CSV and counts runs.
 * Adjust is initialised, and its resume and pause forwarding registered, only when
 * Helper.isAvailableLocale() allows it, but its enabled flag is set in every case.
 */
package jp.co.dalratix.ux.playerport

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.adjust.sdk.Adjust
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.data.modelNumberList
import jp.co.dalratix.ux.playerport.service.OnClearFromRecentService

class GlobalApplication : Application() {

    companion object {
        var instance: GlobalApplication? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

    }


    private val adjustLifecycleCallbacks = AdjustLifecycleCallbacks()

    fun initialize() {
        try {


            PPDataModel.init(this)
            // The preference is read only after PPDataModel.init, so the init call must stay
            // first.
            AnalyticsAPIAccessor().setEnable(PPDataModel.useAnalytics)

            if (Helper.isAvailableLocale() ) {
                AdjustSDKAccesor.instance?.initialize()

                // Resume and pause are forwarded to Adjust only when Adjust was initialized for
                // this locale, and once however often initialize runs.
                this.unregisterActivityLifecycleCallbacks(adjustLifecycleCallbacks)
                this.registerActivityLifecycleCallbacks(adjustLifecycleCallbacks)

            }
            AdjustSDKAccesor.instance?.setEnable(PPDataModel.useAnalytics)

            startService(Intent(baseContext, OnClearFromRecentService::class.java))

            // WhiteHinban.csvの読み込み
            val stream = resources.assets.open("WhiteHinban.csv")
            // Clearing first stops a repeated initialize from duplicating entries. Only the first
            // column of each line is kept, so "ABC-1,foo" adds "ABC-1".
            modelNumberList.clear()
            stream.bufferedReader().useLines { lines ->
                lines.forEach {
                    val items = it.split(",")
                    modelNumberList.add(items[0])
                }
            }
            // An exception at any earlier step skips the remaining steps, including this
            // increment, and nothing is logged.
            PPDataModel.countRun = PPDataModel.countRun + 1

        } catch (e: Exception) {
        }
    }

    /**
     * Only resume and pause are forwarded to Adjust, and all other lifecycle events are ignored.
     */
    private class AdjustLifecycleCallbacks : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity?) {
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityStarted(activity: Activity?) {
        }

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        }

        override fun onActivityPaused(activity: Activity) {

            Adjust.onPause()
        }

        override fun onActivityStopped(activity: Activity?) {
        }
    }



}
