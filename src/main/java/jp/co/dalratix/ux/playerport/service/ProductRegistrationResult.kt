/*
 * Reply of registerProductAsync: a status string and an optional raw Gson array.
 */
package jp.co.dalratix.ux.playerport.service

import com.google.gson.JsonArray

data class ProductRegistrationResult(
    val status: String,
    val data: JsonArray?
)
