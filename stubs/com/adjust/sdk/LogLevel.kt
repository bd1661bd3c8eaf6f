// Stand-in for the Adjust SDK's LogLevel (com.adjust.sdk:adjust-android).
package com.adjust.sdk

enum class LogLevel {
    INFO
}
