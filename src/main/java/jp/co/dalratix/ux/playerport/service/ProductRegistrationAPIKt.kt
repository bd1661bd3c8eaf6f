/*
 * Builds the product registration request body as a JSON string by filling a fixed template with
 * the user id, auth token, instrument id, model number and purchase details. Because the result is
 * a String, it must be wrapped in a RequestBody before it is passed to registerProductAsync.
 */
@file:JvmName("ProductRegistrationAPIKt")

package jp.co.dalratix.ux.playerport.service

private const val API_INITIATIVE_PRODUCT = "1081"
const val API_KEY_REGIST_PRODUCT = "YOUR_API_KEY"
private const val API_REGIST_MODE = "EXTERNALAPP"

// Escapes characters that would otherwise break out of a JSON string value
private fun String.escapeJson(): String = replace("\\", "\\\\").replace("\"", "\\\"")

fun getProductRegistrationJsonParams(
    userID: String,
    authToken: String,
    instrumentID: Int,
    modelNumber: String,
    currentDate: String,
    purchaseLoc: String,
    stockClass: String
): String {
    // Every caller string goes through escapeJson, which doubles backslashes before escaping
    // quotes so the backslashes it adds are not doubled again: a"b becomes a\"b. The Int
    // instrumentID is quoted as is, so 42 becomes "42". trim() removes the trailing newline and
    // indentation.
    return """{
        "extdomain":"jp.co.dalratix.ux.playerport",
        "country":"US",
        "language":"en",
        "apikey":"$API_KEY_REGIST_PRODUCT",
        "data": [{
            "userid":"${userID.escapeJson()}",
            "authtoken":"${authToken.escapeJson()}",
            "prodassets": [{
                "prodrefid":"$instrumentID",
                "prodinitiative":"$API_INITIATIVE_PRODUCT",
                "mode":"$API_REGIST_MODE",
                "productregid":"0",
                "webprodid":"",
                "webskuid":"",
                "assetname":"${modelNumber.escapeJson()}",
                "webskuitemnumber":"",
                "serialnumber":"",
                "userfile":"",
                "prodpurchasedate":"${currentDate.escapeJson()}",
                "prodpurchaseloc":"${purchaseLoc.escapeJson()}",
                "prodstockclass":"${stockClass.escapeJson()}",
                "produsage":"Personal",
                "prodrecommend":"Y",
                "webskubom":[]
            }]
        }]
    }
    """.trim()
}
