/*
 * Reply of predictModelNumberAsync; either seiban or hinban may come back null.
 */
package jp.co.dalratix.ux.playerport.service

data class OCRPredictModelNumberResult(
    val seiban: String?,
    val hinban: String?
)
