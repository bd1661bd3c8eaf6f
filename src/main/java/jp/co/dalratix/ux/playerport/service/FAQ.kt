package jp.co.dalratix.ux.playerport.service

//FAQ
data class FAQ(
    val id : Int,
    val q : String,
    val a : String
)
