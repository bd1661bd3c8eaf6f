/*
 * Shows a searchable FAQ list that is filled from a download into the shared faqList.
 * onActivityCreated starts loadFAQList, styles the search box, and wires text filtering, keyboard
 * dismissal and pull-to-refresh. loadFAQList downloads only while faqList is empty, sorts the
 * entries by id descending, then either attaches the adapter and hides the progress bar on the
 * first load, or notifies the adapter and stops the spinner after a refresh. Typing updates the
 * public filter fields, and the adapter receives this fragment. showFAQDetail opens the web view
 * screen for one FAQ id.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.co.dalratix.ux.playerport.ActivityWebView
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventwindowJ1_FaqSelect
import jp.co.dalratix.ux.playerport.EventwindowJ1_search
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.service.APIRequestFactory
import jp.co.dalratix.ux.playerport.service.FAQ
import jp.co.dalratix.ux.playerport.service.WebAPIBaseURL
import jp.co.dalratix.ux.playerport.service.faqList

import kotlinx.android.synthetic.main.fragment_j1.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass.
 *
 */
class FragmentJ1 : Fragment() {

    /**
     * Set on every text change; it is true only while the search box holds at least one character.
     */
    var isFiltering = false

    /**
     * Recomputed only while faqList has entries, so text typed before the download finishes leaves
     * this list empty even though isFiltering is true.
     */
    var faqFilter: List<FAQ>  = emptyList()

    /**
     * Holds the full current search text, which is also sent with the search analytics event.
     */
    var filterText: String = ""

    private var analyticsAPIAccessor = AnalyticsAPIAccessor()


    companion object {


        @JvmStatic
        fun newInstance() = FragmentJ1()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_j1, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Dispatchers.Main dispatches rather than running at once, so the rest of this setup
        // finishes before the coroutine body starts.
        loadFAQList()

        val padding32 = Helper.getScaledWidth(Helper.PADDING_32).toInt()
        requireView().findViewById<EditText>(R.id.editText_faq_text).setPadding(
            padding32, 0, padding32, 0)

        requireView().findViewById<EditText>(R.id.editText_faq_text).background = Helper.createCornerRadius(
            ContextCompat.getColor(activity!!, R.color.gray3), Helper.CORNER_RADIUS_4, null)


        requireView().findViewById<EditText>(R.id.editText_faq_text).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?)   {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


                Log.d(Helper.LOG_TAG, "onTextChanged: [$s] start:$start before:$before count:$count")

                if (s == null) return

                isFiltering = s.isNotEmpty()

                filterText = s.toString()

                // An empty faqList, before the first load or during a refresh, skips the
                // filtering, the tracking and the redraw.
                if (faqList.isNotEmpty()) {

                    // Matching ignores case, so typing "LOG" matches a question "How to log in";
                    // an empty text matches nothing.
                    faqFilter = faqList.filter { s.isNotEmpty() && it.q.contains(s, true) }

                    // One analytics event is sent for every change of the text, not only for a
                    // finished search.
                    analyticsAPIAccessor.trackUserAction(EventwindowJ1_search, filterText)

                    Log.d(Helper.LOG_TAG, "filter count: " + faqFilter.count())

                    // The adapter is null until the first load attaches it, so earlier changes
                    // redraw nothing.
                    requireView().rv_faq_list.adapter?.notifyDataSetChanged()

                }

            }

        }  )



        requireView().findViewById<EditText>(R.id.editText_faq_text)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                    v: TextView,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {
                    // && binds tighter than ||, so this reads as an Enter key event, or the NEXT
                    // or DONE action.
                    if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE
                    ) {
                        requireView().findViewById<EditText>(R.id.editText_faq_text).clearFocus()
                        Helper.hideKeyboard(activity)
                    }
                    // Returning false leaves the action unconsumed, so the default editor handling
                    // still runs.
                    return false
                }
            })



        Helper.scaleTextViewSize(requireView().findViewById<EditText>(R.id.editText_faq_text))


        requireView().findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // リフレッシュ開始

                    faqList.clear()
                    // The rows go with the list, so none is scrolled to or tapped while it reloads.
                    requireView().rv_faq_list.adapter?.notifyDataSetChanged()

                    // With refresh true, the reload notifies the existing adapter and ends the
                    // spinner instead of creating a new adapter.
                    loadFAQList(true)

                }

            })
    }


    private fun loadFAQList(refresh: Boolean = false) {

        // GlobalScope is not bound to this fragment, so the views may be gone when the download
        // ends. The view check below guards that. It runs on the main thread, where the list is
        // read, and only waits for the download there.
        GlobalScope.launch(Dispatchers.Main) {

            // サーバーから最新のFAQリストをダウンロード
            if (faqList.isEmpty()) {

                // The request is created first and awaited inside the try, so failures from the
                // call end up in the catch.
                val request = APIRequestFactory.webAPI(WebAPIBaseURL.FAQ).getFAQListAsync()

                try {
                    // await suspends on the main thread without blocking it.
                    val response = request.await()

                    if (response.isSuccessful) {

                        val items = response.body()
                        if (items == null) {
                            // TODO: Handling of cases where data does not exist
                        } else {

                            val result = items.result

                            if (!result) {
                                // TODO: Handling when no result is received
                            } else {
                                // A refresh may have started a second download meanwhile; the
                                // later answer replaces the earlier instead of adding to it.
                                faqList.clear()
                                for (faq in items.data) {
                                    faqList.add(faq)
                                }

                                // Higher ids come first; for example, ids 3, 7 and 5 end up
                                // ordered 7, 5, 3.
                                faqList.sortByDescending { it.id }



                            }

                        }
                    } else {
                        Log.d(Helper.LOG_TAG, response.errorBody().toString())
                        // TODO: Error handling
                    }


                } catch (e: Exception) {
                    // After a failure faqList stays empty, and the UI step below still runs and
                    // shows an empty list.
                    Log.d(Helper.LOG_TAG, e.toString())
                    // TODO: Error handling

                }

            }

            // This runs after the download step whether it succeeded, failed or was skipped, so
            // the progress bar or spinner is always cleared while the view exists.
            launch(Dispatchers.Main) {

                // view is null once the fragment's view has been destroyed during the download;
                // the UI step is then skipped.
                if (view != null) {


                    if (!refresh) {

                        requireView().rv_faq_list.apply {

                            setHasFixedSize(true)
                            layoutManager = LinearLayoutManager(context)
                            // The adapter is created only on the first load; later data changes
                            // reach it through notifyDataSetChanged.
                            adapter = RecyclerViewAdapterJ1FAQ(this@FragmentJ1)

                        }

                        // ローディング解除と画面初期表示
                        requireView().progressBar.visibility = View.INVISIBLE

                    } else {

                        requireView().rv_faq_list.adapter?.notifyDataSetChanged()


                        // リフレッシュ解除
                        requireView().pull_to_refresh.isRefreshing = false




                    }


                }

            }


        }


    }

    fun showFAQDetail(faqID: Int) {


        // アナリティクスのトラッキング
        analyticsAPIAccessor.trackUserAction(EventwindowJ1_FaqSelect, faqID.toString())

        // FAQ詳細表示
        val intent = Intent(context, ActivityWebView::class.java)
        // The screen id and the FAQ id travel as intent extras under the keys "screenID" and
        // "faqID".
        intent.putExtra("screenID", Helper.ScreenID.J2.name)
        intent.putExtra("faqID", faqID)
        startActivity(intent)
        // Called right after startActivity so that the new screen slides up while the current one
        // stays in place.
        activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)

    }

}
