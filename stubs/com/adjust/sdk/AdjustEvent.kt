// Stand-in for the Adjust SDK's AdjustEvent (com.adjust.sdk:adjust-android): an event token and
// its partner parameters.
package com.adjust.sdk

class AdjustEvent(val eventToken: String) {

    val partnerParameters = LinkedHashMap<String, String>()

    fun addPartnerParameter(key: String, value: String) {
        partnerParameters[key] = value
    }
}
