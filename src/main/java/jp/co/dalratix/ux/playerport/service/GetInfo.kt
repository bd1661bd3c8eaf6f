package jp.co.dalratix.ux.playerport.service

class GetInfo {
    val conn1String: String
        get() = getConn1Data()

    val conn2String: String
        get() = getConn2Data()

    private external fun getConn1Data(): String
    private external fun getConn2Data(): String

    companion object {
        // Loads the 'GetInfo-lib' native library when the class is initialized.
        init {
            System.loadLibrary("GetInfo-lib")
        }
    }
}
