/*
 * Prediction tree node with a label, its percentage and nested child predictions.
 */
package jp.co.dalratix.ux.playerport.service

data class ModelPredictionInfo(
    val name: String,
    val percent : Double,
    val children : List<ModelPredictionInfo>
)
