/*
 * A sign-in screen that inflates its layout, scales and styles its views once the activity exists,
 * and passes the close, forgot-password and new-user taps to the host activity through the
 * listener set in onAttach. Tapping sign in reads both fields into signInUser, which checks the
 * input and the network and then posts the credentials on a main-thread coroutine. On an "AUTH"
 * result it stores the token and user id in PPDataModel and finishes the activity.
 * toggleButtonsEnabled flips all four buttons, so each attempt calls it once on entry and once
 * more on every exit path that still has a view.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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
import jp.co.dalratix.ux.playerport.EventwindowC2_products
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.getAuthUserParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FragmentC2 : Fragment() {
    /**
     * Holds the host activity from onAttach to onDetach; outside that span it is null and the ?.
     * calls below do nothing.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * One accessor per fragment instance, shared by every analytics event this screen tracks.
     */
    private var analyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_c2, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment can only attach to an activity implementing the interface; any other host
        // fails right away with a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the activity reference so the detached fragment no longer points at it.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Gets the tapped view itself, so the host must tell the buttons apart by that view.
         */
        fun onClick(v: View)
    }

    /**
     * Runs after onCreateView has returned the inflated layout, so requireView() does not throw
     * here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val textViews = listOf<TextView>(requireView().findViewById<TextView>(R.id.txt_title_c2),requireView().findViewById<TextView>(R.id.txt_sign_in_new_user),requireView().findViewById<TextView>(R.id.txt_email),
            requireView().findViewById<TextView>(R.id.txt_password),requireView().findViewById<TextView>(R.id.editText_login_email),requireView().findViewById<TextView>(R.id.editText_login_password),
            requireView().findViewById<TextView>(R.id.txt_new_password),requireView().findViewById<TextView>(R.id.txt_incorrect_login),requireView().findViewById<TextView>(R.id.btn_sign_in),
            requireView().findViewById<TextView>(R.id.btn_new_user))
        // The list also holds the buttons and edit texts, which are TextView subclasses, so they
        // are scaled too.
        for (textView in textViews) {
            Helper.scaleTextViewSize(textView)
        }

        // The error text and the spinner start hidden; only signInUser shows them.
        requireView().findViewById<TextView>(R.id.txt_incorrect_login).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

        requireView().findViewById<ConstraintLayout>(R.id.inner_view).background = Helper.createCornerRadius(ContextCompat.getColor(activity!!, R.color.gray3), Helper.CORNER_RADIUS_12, null)
        requireView().findViewById<Button>(R.id.btn_sign_in).background = Helper.createCornerRadius(ContextCompat.getColor(activity!!, R.color.ppGreen), radii = null)
        requireView().findViewById<Button>(R.id.btn_new_user).background = Helper.createCornerRadius(ContextCompat.getColor(activity!!, R.color.gray7), radii = null)

        requireView().findViewById<EditText>(R.id.editText_login_email).background = Helper.createCornerRadius(Color.WHITE, radii = null)
        // The password field gets a Drawable of its own, like the email field's.
        requireView().findViewById<EditText>(R.id.editText_login_password).background = Helper.createCornerRadius(Color.WHITE, radii = null)
        // The scaled padding is set only on the left and right of both fields, with zero top and
        // bottom.
        val padding = Helper.getScaledWidth(Helper.PADDING_10).toInt()
        requireView().findViewById<EditText>(R.id.editText_login_email).setPadding(padding, 0, padding, 0)
        requireView().findViewById<EditText>(R.id.editText_login_password).setPadding(padding, 0, padding, 0)

        // Close and forgot-password are forwarded with no analytics event.
        requireView().findViewById<Button>(R.id.btn_close_c2).setOnClickListener { view -> listener?.onClick(view) }
        requireView().findViewById<Button>(R.id.btn_new_password).setOnClickListener { view -> listener?.onClick(view) }

        // The text is read as typed, with no trimming, so a field holding only a space counts as
        // filled.
        requireView().findViewById<Button>(R.id.btn_sign_in).setOnClickListener{
            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Account_SignIn")
            val email = requireView().findViewById<EditText>(R.id.editText_login_email).text.toString()
            val password = requireView().findViewById<EditText>(R.id.editText_login_password).text.toString()
            signInUser(email, password)   //ユーザー認証
        }
        // New-user taps log an event and then go to the host like the other forwarded buttons.
        requireView().findViewById<Button>(R.id.btn_new_user).setOnClickListener{ view ->
            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Account_NewUser")
            listener?.onClick(view)
        }
    }

    override fun onStart() {
        super.onStart()

        // onStart runs each time the fragment becomes visible again, so returning to this screen
        // logs the open event again.
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Account_top_open")
    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment FragmentC2.
         */
        @JvmStatic
        fun newInstance(): FragmentC2 = FragmentC2()
    }

    private fun signInUser(email: String, password:String) {

        // Flips the buttons off before any check; every branch below must flip them back.
        toggleButtonsEnabled()

        // Both fields must be non-empty; an empty one shows the inline error and sends no request.
        if (email.isNotEmpty() && password.isNotEmpty()) {

            // Without a network it shows an alert, restores the buttons and returns before the
            // busy flag or the spinner are set.
            if (!Helper.isConnectedToNetwork(activity!!)) {
                Helper.showErrorAlert(activity!!, Helper.ErrorMessage.NETWORK_CONNECTION)

                toggleButtonsEnabled()

                return
            }

            (activity as ActivitySceneC).operationInProgress = true

            // The busy flag set on the line above and this spinner stay on until the cleanup after
            // the try/catch.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            val params = getAuthUserParameters(email, password)
            // Runs on the main thread so the views can be touched after await. Both the success
            // and the failure paths fall through to the cleanup after the try/catch, unless the
            // view is gone.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val response = APIRequestFactory.myAccountAPI
                        .postAuthUserAsync(params).await()
                    // the view is gone when the user left this screen during the request
                    if (view == null) return@launch

                    // An HTTP success with a body whose result is not "AUTH", or with no body,
                    // counts as wrong credentials and shows the inline message instead of an
                    // alert.
                    if (response.isSuccessful) {
                        val resBody = response.body()
                        if (resBody != null && resBody.result == "AUTH") {
                            AdjustSDKAccesor.instance?.logEventLogin(resBody.userid)
                            requireView().findViewById<TextView>(R.id.txt_incorrect_login).visibility = View.INVISIBLE

                            // The token and user id are stored before isSignedIn becomes true.
                            PPDataModel.authToken = resBody.authtoken
                            PPDataModel.userID = resBody.userid

                            PPDataModel.isSignedIn = true

                            Helper.registAllInstruments(EventwindowC2_products)

                            // The activity only begins to finish, so the view still exists and the
                            // cleanup below still runs.
                            activity?.finishAfterTransition()
                        } else {
                            requireView().findViewById<TextView>(R.id.txt_incorrect_login).visibility = View.VISIBLE
                            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Account_SignInError")
                        }
                    } else {
                        // A non-success HTTP status logs the error body and shows a generic alert;
                        // the inline message is left as it was.
                        Log.d(Helper.LOG_TAG, response.errorBody().toString())
                        Helper.showErrorAlert(
                            activity!!,
                            Helper.ErrorMessage.UNEXPECTED
                        )
                    }
                } catch (e: Exception) {
                    Log.d(Helper.LOG_TAG, e.toString())
                    // Checked again here because the exception can arrive after the user has left
                    // the screen.
                    if (view == null) return@launch
                    // A socket timeout gets its own message; any other exception gets the generic
                    // one.
                    val errorMessage =
                        if (e is SocketTimeoutException) Helper.ErrorMessage.REQUEST_TIMEOUT else Helper.ErrorMessage.UNEXPECTED
                    Helper.showErrorAlert(
                        activity!!,
                        errorMessage
                    )
                }

                (activity as ActivitySceneC).operationInProgress = false
                // Reached after both success and failure, so the spinner and the busy flag are
                // always reset while the view exists.
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

                // This second flip restores the buttons that were disabled when the attempt began.
                toggleButtonsEnabled()
            }
        } else {
            // The empty-input path logs the same error event as a rejected login but makes no
            // network call.
            analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Account_SignInError")
            requireView().findViewById<TextView>(R.id.txt_incorrect_login).visibility = View.VISIBLE

            toggleButtonsEnabled()
        }
    }

    /**
     * The close button's state is the reference: it is inverted and the other three copy it.
     * Example: all enabled, so close becomes false, the rest follow, and both action buttons fade
     * to ALPHA_0_4.
     */
    private fun toggleButtonsEnabled()
    {
        requireView().findViewById<Button>(R.id.btn_close_c2).isEnabled = !requireView().findViewById<Button>(R.id.btn_close_c2).isEnabled
        requireView().findViewById<Button>(R.id.btn_new_password).isEnabled = requireView().findViewById<Button>(R.id.btn_close_c2).isEnabled
        requireView().findViewById<Button>(R.id.btn_sign_in).isEnabled = requireView().findViewById<Button>(R.id.btn_close_c2).isEnabled
        requireView().findViewById<Button>(R.id.btn_new_user).isEnabled = requireView().findViewById<Button>(R.id.btn_close_c2).isEnabled

        // The full alpha is used when the buttons are enabled, ALPHA_0_4 when they are disabled;
        // new user copies sign in's value.
        requireView().findViewById<Button>(R.id.btn_sign_in).alpha = if (requireView().findViewById<Button>(R.id.btn_close_c2).isEnabled) Helper.ALPHA_1 else Helper.ALPHA_0_4
        requireView().findViewById<Button>(R.id.btn_new_user).alpha = requireView().findViewById<Button>(R.id.btn_sign_in).alpha
    }
}
