// Stand-in for the Adjust SDK's AdjustConfig (com.adjust.sdk:adjust-android): holds what the app
// hands it.
package com.adjust.sdk

import android.content.Context

class AdjustConfig(val context: Context, val appToken: String, val environment: String) {

    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }

    // The stand-in logs every tracked event at one level.
    fun setLogLevel(logLevel: LogLevel) {
    }
}
