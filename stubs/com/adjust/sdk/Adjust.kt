// Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android): no service is reached; while
// enabled each tracked event and its partner parameters go to the Android log.
package com.adjust.sdk

import android.util.Log

object Adjust {
    private const val TAG = "Adjust"

    private var enabled = true

    @JvmStatic
    fun onCreate(config: AdjustConfig) {
        Log.i(TAG, "onCreate environment=${config.environment}")
    }

    @JvmStatic
    fun onResume() {
    }

    @JvmStatic
    fun onPause() {
    }

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        if (!enabled) return
        val text = event.partnerParameters.entries.joinToString(", ") { "${it.key}=${it.value}" }
        Log.i(TAG, "${event.eventToken} {$text}")
    }
}
