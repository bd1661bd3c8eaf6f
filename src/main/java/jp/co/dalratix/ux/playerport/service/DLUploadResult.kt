package jp.co.dalratix.ux.playerport.service

//アップロード
data class DLUploadResult(
    val result: Boolean
)
