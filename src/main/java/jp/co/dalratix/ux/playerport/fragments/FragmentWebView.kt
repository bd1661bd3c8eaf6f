/*
 * Shows a web page in a WebView, picked from a screen ID and an optional URL that newInstance
 * stores as fragment arguments and onCreate reads back. onAttach binds the hosting activity as the
 * listener before onViewCreated sets up the web view, wires its clients and loads the page;
 * onDetach clears the listener again. The WebViewClient shows and hides the progress bar around
 * each load. It also hands every link to an ActivitySceneD host, and routes PDF links through the
 * bundled PDF.js viewer. On G2 the host's save button follows whether the page is a PDF, and on D2
 * a custom chrome client shows fullscreen video over the activity's decor view.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.co.dalratix.ux.playerport.ActivitySceneD
import jp.co.dalratix.ux.playerport.ActivityWebView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R

/**
 * newInstance writes these Bundle keys and onCreate reads them, so both sides must use the same
 * constants.
 */
private const val ARG_SCREEN_ID = "param1"

/**
 * Percentage for WebSettings.textZoom, where 100 is normal size; 130 makes text 30 percent larger.
 */
private const val WEB_VIEW_TEXT_ZOOM_TABLET = 130

private const val ARG_URL = "param2"

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [FragmentWebView.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [FragmentWebView.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragmentWebView : Fragment() {

    /**
     * onAttach throws unless the host implements this. onClickLink gets every tapped link when the
     * host is an ActivitySceneD, and onPageFinished is forwarded after each load on any screen.
     */
    interface OnFragmentInteractionListener {
        fun onClickLink(url: String?)
        fun onClick(v: View)
        fun onPageFinished()
    }

    /**
     * Holds a Helper.ScreenID name that selects behaviour per screen; null when the fragment has
     * no arguments.
     */
    private var screenID: String? = null
    /**
     * When non-null, this replaces the screen's default page in getWebViewURL.
     */
    private var url: String? = null
    /**
     * Set only between onAttach and onDetach, so the web view callbacks reach it through safe
     * calls.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Without arguments both fields stay null, and getWebViewURL falls through to its else branch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            screenID = it.getString(ARG_SCREEN_ID)
            url = it.getString(ARG_URL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (listener as? ActivityWebView)?.webView = requireView().findViewById(R.id.webView)

        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).settings.allowFileAccessFromFileURLs = true
        requireView().findViewById<WebView>(R.id.webView).settings.allowUniversalAccessFromFileURLs =
            true

        // The larger text applies only to D1, and only where the R.bool.isTablet resource is true.
        if (screenID == Helper.ScreenID.D1.name && resources.getBoolean(R.bool.isTablet)) {
            requireView().findViewById<WebView>(R.id.webView).settings.textZoom =
                WEB_VIEW_TEXT_ZOOM_TABLET
        }

        // A plain WebChromeClient does not display custom views, so only D2 can show fullscreen
        // video.
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = if (screenID == Helper.ScreenID.D2.name) {
            MyWebChromeClient()
        } else {
            WebChromeClient()
        }

        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The fragment's view is gone once the user has left; the web view may still report.
                this@FragmentWebView.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                    View.VISIBLE

                // On G2 a non-PDF load hides the save button, and onPageFinished shows it again
                // only for a PDF, so leaving a PDF for an HTML page turns saving off.
                if (url != null && screenID != null && screenID == Helper.ScreenID.G2.name) {
                    if (!isPDF(url)) {
                        (listener as? ActivityWebView)?.toggleSaveButton(
                            false
                        )
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                this@FragmentWebView.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

                listener?.onPageFinished()

                if (url != null && screenID != null && screenID == Helper.ScreenID.G2.name) {
                    if (isPDF(url)) {
                        (listener as? ActivityWebView)?.toggleSaveButton(
                            true
                        )
                    }
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url.toString()

                Log.d(Helper.LOG_TAG, "Clicked link: [$url] extension[${url.substringAfterLast(".")}]")

                // Returning true stops the WebView's own navigation, so on an ActivitySceneD host
                // no link loads in place unless the host loads it.
                if (listener is ActivitySceneD) {
                    listener?.onClickLink(url)
                    return true
                }

                if (isPDF(url)) {
                    // Open PDF links in the bundled PDF.js viewer
                    view?.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=$url")
                    // On G2 the host keeps the PDF's own URL, because the web view's URL is now
                    // the viewer page.
                    if (screenID != null && screenID == Helper.ScreenID.G2.name)
                        (listener as? ActivityWebView)?.manualURL = url
                    // The viewer load replaces the link's own navigation.
                    return true
                }

                // For all other links this lets the WebView load the link itself.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        // The page loads after both clients are set, so the first load already drives the progress
        // bar and link handling.
        requireView().findViewById<WebView>(R.id.webView).loadUrl(getWebViewURL())

        // Pull-to-refresh is enabled only on D1.
        requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_webView).isEnabled = screenID == Helper.ScreenID.D1.name
        requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_webView)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Clearing the cache, including disk files, makes the reload fetch fresh
                    // content. The spinner is then stopped at once, while the progress bar follows
                    // the load.
                    requireView().findViewById<WebView>(R.id.webView).clearCache(true)
                    requireView().findViewById<WebView>(R.id.webView).reload()

                    requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_webView).isRefreshing =
                        false
                }
            })
    }

    /**
     * onAttach runs before onViewCreated, so the listener is in place when the clients are wired.
     */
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
     * An explicit url always wins. Otherwise the screen ID picks a page, and any unlisted ID, or a
     * null one, opens the bundled license PDF in the viewer.
     */
    private fun getWebViewURL(): String {
        return if (url != null) {
            url as String
        } else {
            when (screenID) {
                Helper.ScreenID.C3.name -> "https://usa.vendor.example/privacy_policy/PP"
                Helper.ScreenID.I2.name -> "https://www.vendor.example/en/apps_docs/apps_dmi/dmi_EULA_general.html"
                Helper.ScreenID.I3.name -> "https://www.vendor.example/en/apps_docs/apps_common/common_PP_playerport20190903_us.html"
                Helper.ScreenID.C10.name -> "https://www.vendor.example/paragon/myaccount/myaccountcontrol.html"
                Helper.ScreenID.D1.name -> "https://tips.playerport.appservice.vendor.example/guitars/"
                else -> "file:///android_asset/pdfjs/web/viewer.html?file=AndroidLicense.pdf"
            }
        }
    }

    private inner class MyWebChromeClient : WebChromeClient() {
        /**
         * The decor view's UI flags, saved in onShowCustomView so that onHideCustomView can
         * restore them.
         */
        private var mOriginalSystemUiVisibility = 0
        private var mCustomView: View? = null
        /**
         * The activity's requested orientation, saved at show time and put back at hide time.
         */
        private var mOriginalOrientation = 0
        private var mCustomViewCallback: CustomViewCallback? = null

        /**
         * Returns the launcher foreground image only while a custom view is showing; null
         * otherwise lets the WebView pick its own poster.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            if (mCustomView == null) {
                return null
            }
            return BitmapFactory.decodeResource(resources, R.drawable.ic_launcher_foreground)
        }

        /**
         * Undoes onShowCustomView: removes the view, restores the saved flags and orientation, and
         * then tells the WebView through the stored callback.
         */
        override fun onHideCustomView() {
            (activity?.window?.decorView as FrameLayout).removeView(mCustomView)
            mCustomView = null
            activity?.window?.decorView?.systemUiVisibility = mOriginalSystemUiVisibility
            activity?.requestedOrientation = mOriginalOrientation
            mCustomViewCallback!!.onCustomViewHidden()
            mCustomViewCallback = null
        }

        /**
         * A request that arrives while a view is already shown hides the current one instead, and
         * the new callback is not stored.
         */
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            view.setBackgroundColor(Color.BLACK)
            mCustomView = view
            // The current state is saved before anything changes, so hiding can return to it.
            mOriginalSystemUiVisibility = activity?.window?.decorView!!.systemUiVisibility
            mOriginalOrientation = activity?.requestedOrientation!!
            mCustomViewCallback = callback

            (activity?.window?.decorView as FrameLayout).addView(
                mCustomView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
            // This fixed flag value replaces the saved one until onHideCustomView restores it.
            activity?.window?.decorView?.systemUiVisibility = 3846
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Compares the text after the last dot: "a/b.pdf" gives "pdf" and true. With no dot the whole
     * URL is compared.
     */
    private fun isPDF(url: String): Boolean {
        return url.substringAfterLast(".") == "pdf"
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param screenID name of the Helper.ScreenID the page belongs to.
         * @param url page to load, or null for the screen's default page.
         * @return A new instance of fragment FragmentWebView.
         */
        @JvmStatic
        fun newInstance(screenID: String?, url: String?) =
            FragmentWebView().apply {
                // Fragment arguments are kept when the system recreates the fragment, so onCreate
                // reads the same screen ID and URL again.
                arguments = Bundle().apply {
                    putString(ARG_SCREEN_ID, screenID)
                    putString(ARG_URL, url)
                }
            }
    }
}
