/*
 * Reply of sendSuggestionAsync: a success flag and an optional message.
 */
package jp.co.dalratix.ux.playerport.service

data class QBOXSendSuggestionResult(
    val result: Boolean,
    val msg: String?
)
