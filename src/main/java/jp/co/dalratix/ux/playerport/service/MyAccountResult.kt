/*
 * Holds an account reply: status, result text, user id and auth token.
 */
package jp.co.dalratix.ux.playerport.service

data class MyAccountResult(
    val status: String,
    val result: String,
    val userid: String,
    val authtoken: String
)
