// Stand-in for Google's Firebase Analytics (com.google.firebase:firebase-analytics): no service is
// reached; while collection is enabled each logged event and its parameters go to the Android log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    companion object {
        private const val TAG = "FirebaseAnalytics"

        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }

    private var collectionEnabled = true

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        val text = params?.let { p -> p.keySet().sorted().joinToString(", ") { "$it=${p.get(it)}" } } ?: ""
        Log.i(TAG, "$name {$text}")
    }
}
