/*
 * Response carrying a success flag and the list of FAQ entries.
 */
package jp.co.dalratix.ux.playerport.service

data class FAQListResult(
    val result: Boolean,
    val data: List<FAQ>
)
