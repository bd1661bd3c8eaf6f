/*
 * Builds JSON request bodies for account login and registration, encrypting the password before it
 * goes into the JSON. Each public builder calls encryptPassword, fills a fixed template through
 * the matching get...JsonParams function, and wraps the text as the UTF-8 JSON RequestBody that
 * postAuthUserAsync and postRegUserAsync take.
 */
package jp.co.dalratix.ux.playerport.service

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

private const val API_INITIATIVE           = "YCJ_PROD_REG_APP"
private const val API_KEY                  = "YOUR_API_KEY"

// Escapes a value for use inside a JSON string literal.
private fun jsonEscape(value: String): String = JSONObject.quote(value).let { it.substring(1, it.length - 1) }

fun getRegUserParameters(email: String, password: String, fName: String, lName: String, zip: String): RequestBody {
    val encPassword = encryptPassword(password)
    val regUserJsonParams = getRegUserJsonParams(email, encPassword, fName, lName, zip)
    // The charset in the media type makes OkHttp encode the string as UTF-8.
    return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), regUserJsonParams)
}

fun getRegUserJsonParams(email: String, encPassword: String, fName: String, lName: String, zip: String) : String{
    // trim drops the raw string's leading newline and trailing indentation, while the inner
    // indentation stays and JSON ignores it. User values pass through jsonEscape, so quotes or
    // backslashes cannot break the template.
    return ("""
    {
        "extdomain":"jp.co.dalratix.ux.playerport",
        "authmode": "REG", 
        "authtype": "UNPW", 
        "initiative": "$API_INITIATIVE", 
        "key": "$API_KEY",
        "fname": "${jsonEscape(fName)}",
        "lname": "${jsonEscape(lName)}",
        "agechk": "Y",
        "email": "${jsonEscape(email)}", 
        "password": "${jsonEscape(encPassword)}",
        "zip": "${jsonEscape(zip)}",
        "country": "US",
        "format": "JSON", 
        "socialid": "" 
    }
    """).trim()
}

fun getAuthUserParameters(email: String, password: String): RequestBody {
    val encPassword = encryptPassword(password)
    val authUserJsonParams = getAuthUserJsonParams(email, encPassword)
    return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), authUserJsonParams)
}

fun getAuthUserJsonParams(email: String, encPassword: String) : String{
    return ("""
    {
        "extdomain":"jp.co.dalratix.ux.playerport",
        "authmode": "AUTH", 
        "authtype": "UNPW", 
        "initiative": "$API_INITIATIVE", 
        "key": "$API_KEY", 
        "email": "${jsonEscape(email)}", 
        "password": "${jsonEscape(encPassword)}", 
        "format": "JSON", 
        "socialid": "" 
    }
    """).trim()
}

fun encryptPassword(password: String): String {
    val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

    val getInfo = GetInfo()
    // AES accepts only 16, 24 or 32 byte keys and a 16 byte CBC IV, so init throws unless the
    // native strings encode to those lengths.
    val key = SecretKeySpec(getInfo.conn1String.toByteArray(Charsets.UTF_8), "AES")
    val iv = IvParameterSpec(getInfo.conn2String.toByteArray(Charsets.UTF_8))
    cipher.init(Cipher.ENCRYPT_MODE, key, iv)
    // Base64.DEFAULT ends the output with a newline, which trim removes. Line breaks inside longer
    // outputs remain, and jsonEscape escapes them.
    return Base64.encodeToString(cipher.doFinal(password.toByteArray(Charsets.UTF_8)), Base64.DEFAULT).trim()
}
