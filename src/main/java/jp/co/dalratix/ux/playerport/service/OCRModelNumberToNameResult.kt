/*
 * Reply of convertModelNumberToNameAsync; product category and series name may be null.
 */
package jp.co.dalratix.ux.playerport.service

data class OCRModelNumberToNameResult(
    val result: Boolean,
    val product_category: String?,
    val series_name: String?
)
