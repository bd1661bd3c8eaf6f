/*
 * Runs a sign-up form: it styles fifteen views and five input fields, then on the register button
 * reads email, password, first name, last name and zip code and tries to sign in before
 * registering. A coroutine on the main thread first posts an auth request. An AUTH result stores
 * the token and user id in PPDataModel and finishes the activity; any other outcome falls through
 * to a registration request. A REGNEW result stores the same state and swaps in FragmentC6, while
 * other results show inline labels or error alerts. The host must be ActivitySceneC, because its
 * operationInProgress flag is set around the requests.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.net.SocketTimeoutException

import jp.co.dalratix.ux.playerport.ActivitySceneC
import jp.co.dalratix.ux.playerport.AdjustSDKAccesor
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.EventwindowC5_products
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.getAuthUserParameters
import jp.co.dalratix.ux.playerport.service.getRegUserParameters

import kotlinx.android.synthetic.main.fragment_c5.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Used only to pick the error after a rejected registration: a password shorter than 6 characters,
 * such as "abc12" (5), yields NEW_USER_INVALID_PASSWORD.
 */
private const val NEW_USER_PASSWORD_MIN_LENGTH = 6

class FragmentC5 : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    private val analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_c5, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Every lookup uses view!!, which holds here because onActivityCreated runs after onCreateView
     * has returned the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val textViewList : List<TextView> = listOf(view!!.findViewById(R.id.txt_title_c5), view!!.findViewById(R.id.txt_email),
            view!!.findViewById(R.id.txt_email_exists), view!!.findViewById(R.id.editText_email), view!!.findViewById(R.id.txt_password), view!!.findViewById(R.id.txt_password_length),
            view!!.findViewById(R.id.editText_password), view!!.findViewById(R.id.txt_first_name), view!!.findViewById(R.id.editText_first_name), view!!.findViewById(R.id.txt_last_name),
            view!!.findViewById(R.id.editText_last_name), view!!.findViewById(R.id.txt_zip_code), view!!.findViewById(R.id.txt_zip_code_invalid), view!!.findViewById(R.id.editText_zip_code),
            view!!.findViewById(R.id.btn_register_new_user))

        for (textView in textViewList) {
            Helper.scaleTextViewSize(textView)
        }
        val progressBar = view!!.findViewById<ProgressBar>(R.id.progressBar)
        // Hidden until a request starts; registerUser shows it, and the coroutine hides it again
        // on every path that stays on this screen.
        progressBar.visibility = View.INVISIBLE

        val innerView = view!!.findViewById<ConstraintLayout>(R.id.inner_view)
        val grayBackgroundRadius = Helper.createCornerRadius(ContextCompat.getColor(activity!!, R.color.gray3), Helper.CORNER_RADIUS_12, null)
        innerView.background = grayBackgroundRadius

        // One drawable object is assigned to all five input fields through
        // editText_email.background, so the fields share it.
        val whiteBackgroundRadius = Helper.createCornerRadius(Color.WHITE, radii = null)
        view!!.editText_email.background = whiteBackgroundRadius
        view!!.editText_password.background = view!!.editText_email.background
        view!!.editText_first_name.background = view!!.editText_email.background
        view!!.editText_last_name.background = view!!.editText_email.background
        view!!.editText_zip_code.background = view!!.editText_email.background

        val greenBackgroundRadius = Helper.createCornerRadius(ContextCompat.getColor(activity!!, R.color.ppGreen), radii = null)
        view!!.btn_register_new_user.background = greenBackgroundRadius

        // Horizontal padding only, scaled from PADDING_10 and truncated to whole pixels; top and
        // bottom stay 0.
        val padding = Helper.getScaledWidth(Helper.PADDING_10).toInt()
        view!!.editText_email.setPadding(padding, 0, padding, 0)
        view!!.editText_password.setPadding(padding, 0, padding, 0)
        view!!.editText_first_name.setPadding(padding, 0, padding, 0)
        view!!.editText_last_name.setPadding(padding, 0, padding, 0)
        view!!.editText_zip_code.setPadding(padding, 0, padding, 0)

        view!!.btn_back_c5.setOnClickListener {
            listener?.onClick(it)
        }
        view!!.btn_register_new_user.setOnClickListener { registerUser() }
    }


    override fun onStart() {
        super.onStart()
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Account_SignUp_open")
    }

    /**
     * Field values are read into strings first, so later edits do not change a request already
     * sent. The first toggleButtonsEnabled disables back and register, and each path that keeps
     * the user on this screen calls it once more to re-enable them. The two success paths return
     * before that because the screen is left.
     */
    private fun registerUser() {
        val email = view!!.editText_email.text.toString()
        val password = view!!.editText_password.text.toString()
        val firstName = view!!.editText_first_name.text.toString()
        val lastName = view!!.editText_last_name.text.toString()
        val zipCode = view!!.editText_zip_code.text.toString()

        toggleButtonsEnabled()

        // All five fields must be non-empty; an empty string in any of them goes to the
        // FILL_ALL_FIELDS branch at the end.
        when {
            (email.isNotEmpty() && password.isNotEmpty() && firstName.isNotEmpty() && lastName.isNotEmpty() && zipCode.isNotEmpty()) -> {
                activity!!.let {
                    // Without a network no request is made: an alert is shown and the buttons are
                    // re-enabled before returning, and operationInProgress is never set.
                    if (!Helper.isConnectedToNetwork(it)) {
                        Helper.showErrorAlert(it, Helper.ErrorMessage.NETWORK_CONNECTION)
                        toggleButtonsEnabled()
                        return
                    } else {
                        (activity as ActivitySceneC).operationInProgress = true
                    }
                }
                val progressBar = view!!.findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.VISIBLE

                val authUserParameters = getAuthUserParameters(email, password)

                // Dispatchers.Main keeps view and activity access on the UI thread while await
                // suspends for each response.
                GlobalScope.launch(Dispatchers.Main) {
                    val authUserRequest = APIRequestFactory.myAccountAPI.postAuthUserAsync(authUserParameters)
                    try {
                        // Only a successful response whose body result is "AUTH" counts as a
                        // sign-in. A failed HTTP status, another result or an exception from await
                        // all fall through to registration below.
                        val authUserResponse = authUserRequest.await()
                        if (authUserResponse.isSuccessful) {
                            val responseBody = authUserResponse.body()
                            if (responseBody?.result == "AUTH") {
                                PPDataModel.authToken = responseBody.authtoken
                                PPDataModel.userID = responseBody.userid
                                PPDataModel.isSignedIn = true

                                // Called with EventwindowC5_products after the sign-in state is
                                // stored and before the activity is finished.
                                Helper.registAllInstruments(EventwindowC5_products)

                                activity!!.finishAfterTransition()

                                return@launch
                            }
                        } else {
                            Log.d(Helper.LOG_TAG, authUserResponse.errorBody().toString())
                        }
                    } catch (exception: Exception) {
                        Log.d(Helper.LOG_TAG, exception.toString())
                    }

                    // If user is not existed or wrong password for AUTH, do REGNEW process
                    val regUserParameters = getRegUserParameters(email, password, firstName, lastName, zipCode)
                    // Registration is sent with all five fields, whether auth failed by status, by
                    // result or by exception.
                    val regUserRequest = APIRequestFactory.myAccountAPI.postRegUserAsync(regUserParameters)
                    try {
                        val regUserResponse = regUserRequest.await()
                        if (regUserResponse.isSuccessful) {
                            val responseBody = regUserResponse.body()
                            when {
                                responseBody?.result == "REGNEW" -> {
                                    // AdjustSDKAccesor.instance may be null, in which case the
                                    // safe call sends no sign-up event.
                                    AdjustSDKAccesor.instance?.logEventSignUp(responseBody.userid)

                                    PPDataModel.authToken = responseBody.authtoken
                                    PPDataModel.userID = responseBody.userid
                                    PPDataModel.isSignedIn = true

                                    Helper.registAllInstruments(EventwindowC5_products)

                                    // Move to Fragment C6
                                    val fragment = FragmentC6.newInstance()
                                    // The success screen replaces this fragment through the
                                    // activity's fragment manager.
                                    Helper.replaceFragment(fragment, activity!!.supportFragmentManager)

                                    return@launch
                                }
                                // EXISTS only reveals the inline email label; no alert is shown
                                // and the zip label keeps its current visibility.
                                responseBody?.result == "EXISTS" -> {
                                    // Show email exists prompt
                                    view!!.txt_email_exists.visibility = View.VISIBLE
                                }
                                else -> {
                                    // Show invalid password or invalid email / zip code error
                                    val error = if (password.length < NEW_USER_PASSWORD_MIN_LENGTH) Helper.ErrorMessage.NEW_USER_INVALID_PASSWORD else Helper.ErrorMessage.NEW_USER_INVALID_EMAIL_ZIP
                                    // The zip label is shown only for the email/zip error and the
                                    // email label is hidden, so an EXISTS message from an earlier
                                    // attempt is cleared.
                                    view!!.txt_zip_code_invalid.visibility = if (error == Helper.ErrorMessage.NEW_USER_INVALID_EMAIL_ZIP) View.VISIBLE else View.INVISIBLE
                                    view!!.txt_email_exists.visibility = View.INVISIBLE
                                    activity!!.let { Helper.showErrorAlert(it, error) }
                                }
                            }
                        } else {
                            // A non-successful registration response logs its error body and shows
                            // UNEXPECTED.
                            Log.d(Helper.LOG_TAG, regUserResponse.errorBody().toString())
                            activity!!.let { Helper.showErrorAlert(it, Helper.ErrorMessage.UNEXPECTED) }
                        }
                    } catch (exception: Exception) {
                        Log.d(Helper.LOG_TAG, exception.toString())
                        // A SocketTimeoutException maps to REQUEST_TIMEOUT; any other exception
                        // maps to UNEXPECTED.
                        val errorMessage = if (exception is SocketTimeoutException) Helper.ErrorMessage.REQUEST_TIMEOUT else Helper.ErrorMessage.UNEXPECTED
                        activity!!.let { Helper.showErrorAlert(it, errorMessage) }
                    }

                    (activity as ActivitySceneC).operationInProgress = false
                    // Reached after every registration outcome except REGNEW, once
                    // operationInProgress is cleared; hiding the progress bar and the second
                    // toggle return the form to its idle state.
                    view!!.progressBar.visibility = View.INVISIBLE
                    toggleButtonsEnabled()
                }
            }

            else -> {
                activity!!.let { Helper.showErrorAlert(it, Helper.ErrorMessage.FILL_ALL_FIELDS) }
                toggleButtonsEnabled()
            }
        }
    }

    /**
     * Flips rather than sets: the back button's enabled state is inverted, and the register button
     * follows it, with alpha ALPHA_1 when enabled and ALPHA_0_4 when not. Starting enabled, one
     * call disables both and a second restores them, so calls must come in pairs on every path
     * that stays on this screen.
     */
    private fun toggleButtonsEnabled() {
        view!!.btn_back_c5.isEnabled = !view!!.btn_back_c5.isEnabled
        view!!.btn_register_new_user.isEnabled = view!!.btn_back_c5.isEnabled
        view!!.btn_register_new_user.alpha = if (view!!.btn_back_c5.isEnabled) Helper.ALPHA_1 else Helper.ALPHA_0_4
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onClick(v: View)
    }

    companion object {
        /**
         * Factory method to create a new instance of this fragment.
         *
         * @return A new instance of fragment FragmentC5.
         */
        @JvmStatic
        fun newInstance(): FragmentC5 {
            return FragmentC5()
        }
    }
}
