/*
 * Wraps the Adjust SDK in one shared instance. initialize starts Adjust in the production
 * environment with the application context, setEnable switches tracking, and each public logEvent
 * method sends its own event token with one partner parameter. initialize reads
 * GlobalApplication.instance with !!, so the application must already have been created.
 * GlobalApplication.initialize calls it only for locales that Helper.isAvailableLocale accepts.
 */
package jp.co.dalratix.ux.playerport

import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel

class AdjustSDKAccesor {

    companion object {
        /**
         * The setter is private, so every caller shares this instance and nothing in this class
         * replaces it.
         */
        var instance: AdjustSDKAccesor? = AdjustSDKAccesor()
            private set
    }

    private val appToken = "YOUR_ADJUST_APP_TOKEN"

    private val kTokenLogin = "YOUR_ADJUST_EVENT_TOKEN_LOGIN"
    private val kTokenRegistApp = "YOUR_ADJUST_EVENT_TOKEN_REGIST_APP"
    private val kTokenMyAccount = "YOUR_ADJUST_EVENT_TOKEN_MY_ACCOUNT"
    private val kTokenSignUp = "YOUR_ADJUST_EVENT_TOKEN_SIGN_UP"
    private val kTokenTunerInstrument = "YOUR_ADJUST_EVENT_TOKEN_TUNER_INSTRUMENT"
    private val kTokenYamahaOwner = "YOUR_ADJUST_EVENT_TOKEN_OWNER"

    private val kParamClid = "cl_id"
    private val kParamProductid = "product"
    private val kParamPage = "page"
    private val kParamPageType = "page_type"

    /**
     * Each event carries exactly one partner parameter, so logEventLogin("abc") sends the login
     * token with cl_id=abc.
     */
    private fun logEvent(evtToken: String, paramID: String, param: String) {
        val event = AdjustEvent(evtToken)
        event.addPartnerParameter(paramID, param)
        Adjust.trackEvent(event)
    }

    fun initialize() {

        val context: Context = GlobalApplication.instance!!.applicationContext
        val config = AdjustConfig(
            context,
            appToken,
            AdjustConfig.ENVIRONMENT_PRODUCTION
        )

        Adjust.onCreate(config)
        config.setLogLevel(LogLevel.INFO)

    }


    fun setEnable(flag: Boolean) {
        Adjust.setEnabled(flag)
    }

    fun logEventLogin(param: String) {
        logEvent(kTokenLogin, kParamClid,param)
    }

    fun logEventRegistApp(param: String) {
        logEvent(kTokenRegistApp, kParamProductid, param)
    }

    fun logEventRegistMyAccount(param: String) {
        logEvent(kTokenMyAccount, kParamProductid,param)
    }

    fun logEventSignUp(param: String) {
        logEvent(kTokenSignUp, kParamClid,param)
    }

    fun logEventTunerInstrument(param: String) {
        logEvent(kTokenTunerInstrument, kParamPage, param)
    }

    fun logEventYamahaOwner(param: String) {
        logEvent(kTokenYamahaOwner, kParamPageType, param)
    }
}
