package jp.co.dalratix.ux.playerport.service

//推論(predict)
data class DLPredictResult (
    val result : ModelPredictionInfo
)
