/*
 * String constants used as analytics event names. A caller passes one together with a label, as
 * FragmentA2 and FragmentA4 pass EventPlayerPort_PageView with their screen's open label. Each is
 * a top-level const val, so its string is copied into every caller at compile time. Changing a
 * value changes the event name that gets recorded, and callers only pick it up when they are
 * recompiled.
 */
package jp.co.dalratix.ux.playerport

// Analytics event names
const val EventPlayerPort_PageView = "PlayerPort_PageView"  // Any page names
const val EventwindowA0_products = "Model_registered_AppStart"
const val EventwindowB7_products = "Model_registered_LoggedIn"
const val EventwindowC2_products = "Model_registered_SignInOK"
const val EventwindowC5_products = "Model_registered_NewUser_SignInOK"
const val EventwindowB2_Next = "CategorySeries_detection"
const val EventwindowB4_product = "Model_OCR"
const val EventwindowB4_serial = "Serial_OCR"
const val EventwindowB7_error = "2moreQs_Account_error"
const val EventwindowB7_OK = "Model_registered_OK"
const val EventwindowD1_TipsSelect = "Tips_article_select"
const val EventwindowJ1_FaqSelect = "FAQ_articleID_select"
const val EventwindowJ1_search = "FAQ_SearchWords_select"
const val EventMyAccount_Product = "Account_ModelNo"
const val EventMyAccount_Error = "Account_ErrorCode"
const val EventTunerTime_X = "Tuner_time_X"
const val EventTunerCalibration_X = "Tuner_calibration_X"
const val EventwindowD2_X = "Tips_article_time_X"
const val EventwindowG2_X  = "ManualSearch_time_X"
const val EventwindowI2_X = "EULA_time_X"
const val EventwindowI3_X = "PP_time_X"
const val EventwindowI5_X = "OpenSourceLicense_time_X"
const val EventwindowJ2_X = "FAQ_article_time_X"
