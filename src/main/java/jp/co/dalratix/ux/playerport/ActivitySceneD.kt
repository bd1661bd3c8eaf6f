/*
 * Shows the detail screen for the instrument picked by PPDataModel.topViewInstrumentID: a looping
 * header image carousel, four tabs backed by fragments, a welcome banner and a user-account
 * button. onCreate builds the screen once. onStart rebuilds the carousel when the shared
 * updateHeader flag is set. onResume refreshes the avatar, runs the new-instrument redirect or the
 * welcome fade, and starts a timer that advances the carousel; onPause stops that timer.
 * setupCarouselItems fills carouselImageIDs and carouselItemCount, which the scroll listener and
 * the timer read, so it must run before setupCarouselView.
 */
package jp.co.dalratix.ux.playerport

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.Timer
import java.util.TimerTask

import jp.co.dalratix.ux.playerport.data.PPDataModel
import jp.co.dalratix.ux.playerport.fragments.FragmentG1
import jp.co.dalratix.ux.playerport.fragments.FragmentJ1
import jp.co.dalratix.ux.playerport.fragments.FragmentK1
import jp.co.dalratix.ux.playerport.fragments.FragmentWebView
import jp.co.dalratix.ux.playerport.fragments.RecyclerViewAdapterSceneDHeader

class ActivitySceneD : AppCompatActivity(), FragmentWebView.OnFragmentInteractionListener {

    /**
     * Cleared at the end of the first onResume, so the new-instrument redirect is tried only once
     * per instance.
     */
    private var isFirstTime = true
    /**
     * Number of real carousel images, not counting the two wrap-around copies; above 1 it turns on
     * looping, the extra page dots and the auto-advance timer.
     */
    private var carouselItemCount = 0
    /**
     * One entry per adapter position, each an index into the instrument's imageNameList; when
     * looping, the first and last positions hold copies of the last and first real items.
     */
    val carouselImageIDs = ArrayList<Int>()
    /**
     * Non-null only between onResume and onPause; the null check in onResume keeps it to a single
     * timer.
     */
    private var carouselTimer: Timer? = null
    private val analyticsAPIAccessor: AnalyticsAPIAccessor = AnalyticsAPIAccessor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_d)

        // Change background color to secondary
        val rootLayout = findViewById<ConstraintLayout>(R.id.root_layout)
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundSecondary))

        // Restart app if the activity is being recreated
        if (savedInstanceState != null) {
            // Any recreation with saved state restarts the app instead of rebuilding this screen,
            // and the return skips all setup below.
            Helper.restartApp(this)
            return
        }

        // Scale TextView sizes
        val labels = arrayOf<TextView>(
            findViewById(R.id.txt_top_view_welcome),
            findViewById(R.id.txt_content_view_title),
            findViewById(R.id.tab_label_tips),
            findViewById(R.id.tab_label_manuals),
            findViewById(R.id.tab_label_faq),
            findViewById(R.id.tab_label_contact),
            findViewById(R.id.txt_model_series_d),
            findViewById(R.id.txt_model_number_d)
        )

        for (label in labels) {
            Helper.scaleTextViewSize(label)
        }

        // Setup Tab Bar
        val tabButtons = listOf<Button>(
            findViewById(R.id.btn_tab_bar_item_tips),
            findViewById(R.id.btn_tab_bar_item_manuals),
            findViewById(R.id.btn_tab_bar_item_faq),
            findViewById(R.id.btn_tab_bar_item_contact)
        )

        // Setup button listeners
        for ((index, button) in tabButtons.withIndex()) {
            // The index 0 to 3 follows the same order as the four lists in toggleTabBarItem.
            button.setOnClickListener { toggleTabBarItem(index) }
        }

        // Back Button
        val backButton = findViewById<Button>(R.id.btn_back)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // User Account Avatar
        val userAccountButton = findViewById<Button>(R.id.btn_user_account)
        userAccountButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The button stays disabled until onResume enables it again, so repeated taps
                // before the next screen opens start only one activity.
                userAccountButton.isEnabled = false
                // Signed-in users go to ActivitySceneH with no transition options; everyone else
                // goes to ActivitySceneC with a scene transition.
                val activityClass = if (PPDataModel.isSignedIn) ActivitySceneH::class.java else ActivitySceneC::class.java
                val options = if (PPDataModel.isSignedIn) null else ActivityOptions.makeSceneTransitionAnimation(this@ActivitySceneD).toBundle()
                Intent(this@ActivitySceneD, activityClass).run {
                    startActivity(this, options)
                }
            }
        })

        // Setup Instrument Info
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }

        val modelSeries = findViewById<TextView>(R.id.txt_model_series_d)
        // An empty series shows the default name; any other value is shown with "My " in front.
        modelSeries.text = if (instrument.modelSeries.isEmpty()) {
            Helper.DEFAULT_SERIES_NAME
        } else {
            "My ${instrument.modelSeries}"
        }

        val modelNumber = findViewById<TextView>(R.id.txt_model_number_d)
        modelNumber.text = instrument.modelNumber

        // Add Fragments
        Helper.addFragment(FragmentWebView.newInstance(Helper.ScreenID.D1.name, null), supportFragmentManager, R.id.content_view_tips)
        // Each tab's fragment goes into its own container up front; toggleTabBarItem then switches
        // only which container is visible.
        Helper.addFragment(FragmentG1.newInstance(), supportFragmentManager, R.id.content_view_manuals)
        Helper.addFragment(FragmentJ1.newInstance(), supportFragmentManager, R.id.content_view_faq)
        Helper.addFragment(FragmentK1.newInstance(), supportFragmentManager, R.id.content_view_contact)

        // Toggle Tab Bar
        toggleTabBarItem(0)

        // Setup Welcome View
        val welcomeView = findViewById<ConstraintLayout>(R.id.content_view_welcome)
        // The banner shows only until the top view has been visited; onResume fades it out and
        // sets that flag.
        welcomeView.visibility = if (PPDataModel.isTopViewVisited) View.GONE else View.VISIBLE

        // Setup Header Carousel
        setupCarouselItems()
        setupCarouselView()
    }

    override fun onStart() {
        super.onStart()

        // updateHeader lives in the companion object, so it can be set while this screen is not
        // showing; it is cleared here so the rebuild runs once.
        if (updateHeader) {
            updateHeader = false
            // setupCarouselItems must run first. It refills carouselImageIDs and carouselItemCount,
            // which the scroll listener from setupCarouselView reads.
            setupCarouselItems()
            val carouselView = findViewById<RecyclerView>(R.id.rv_header_carousel)
            carouselView.clearOnScrollListeners()
            // setupCarouselView attaches a new PagerSnapHelper, and attachToRecyclerView throws
            // IllegalStateException if a fling listener is still set; clearing the scroll
            // listeners also stops the old listener from running beside the new one.
            carouselView.onFlingListener = null
            setupCarouselView()
        }
    }

    override fun onResume() {
        super.onResume()

        // Change User Account Avatar
        val avatarID = if (PPDataModel.isSignedIn) R.drawable.bg_top_view_oval_on else R.drawable.bg_top_view_oval_off
        // A signed-in user gets the "on" oval, a green icon at full alpha; otherwise the "off"
        // oval and a white icon at half alpha.
        findViewById<View>(R.id.view_btn_user_account).background = ContextCompat.getDrawable(this, avatarID)

        val iconID = if (PPDataModel.isSignedIn) R.color.ppGreen else android.R.color.white
        ImageViewCompat.setImageTintList(findViewById(R.id.img_btn_user_account), ColorStateList.valueOf(ContextCompat.getColor(this, iconID)))
        findViewById<ImageView>(R.id.img_btn_user_account).alpha = if (PPDataModel.isSignedIn) Helper.ALPHA_1 else Helper.ALPHA_0_5

        // Undoes the disable from the account button's click handler.
        findViewById<Button>(R.id.btn_user_account)?.isEnabled = true

        // Show register view if it is a just added instrument
        val isSignedIn = PPDataModel.isSignedIn

        // On the first resume of a signed-out user, only the redirect can happen; the welcome fade
        // below runs only when signed in or on a later resume.
        if (isFirstTime && !isSignedIn) {
            val extras = intent.extras
            if (extras != null && extras.getBoolean("isNewInstrument")) {
                // Opens ActivitySceneC 100 ms later, passing the same isNewInstrument flag on.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        val intent = Intent(this@ActivitySceneD, ActivitySceneC::class.java)
                        intent.putExtra("isNewInstrument", true)
                        val options = ActivityOptions.makeSceneTransitionAnimation(this@ActivitySceneD).toBundle()
                        startActivity(intent, options)
                    }
                }, Helper.DURATION_100_MSEC)
            }
        } else if (!PPDataModel.isTopViewVisited) {
            // The flag is set before the fade is posted, so later resumes and later instances skip
            // this branch.
            PPDataModel.isTopViewVisited = true

            Handler().postDelayed({
                val welcomeAnimator = findViewById<ConstraintLayout>(R.id.content_view_welcome).animate()
                welcomeAnimator.duration = Helper.DURATION_500_MSEC
                welcomeAnimator.alpha(Helper.ALPHA_0)
                welcomeAnimator.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Hides the banner only if findViewById still finds it when the fade ends.
                        if (findViewById<ConstraintLayout>(R.id.content_view_welcome) != null) {
                            findViewById<ConstraintLayout>(R.id.content_view_welcome).visibility = View.GONE
                        }
                    }
                })
                welcomeAnimator.start()
            }, Helper.DURATION_4_SEC)
        }

        isFirstTime = false

        // Start header carousel timer
        if (carouselTimer == null && carouselItemCount > 1) {
            // The sublist drops the two wrap copies, and the +1 maps back to adapter positions;
            // e.g. IDs [3,0,2,3,0] with carouselImageID 2 give sublist [0,2,3], index 1, so
            // position 2; an ID not found starts at position 1.
            val list = carouselImageIDs.subList(1, carouselImageIDs.size - 1)
            val position = list.indexOf(carouselImageID).let { index ->
                if (index != -1) index + 1 else 1
            }

            findViewById<RecyclerView>(R.id.rv_header_carousel).scrollToPosition(position)

            carouselTimer = Timer()
            // Runs every 4 seconds, with the first run also 4 seconds after scheduling.
            carouselTimer?.scheduleAtFixedRate(object : TimerTask() {
                // The timer runs on its own thread; the list is read and scrolled on the main thread.
                override fun run() = runOnUiThread {
                    val carouselView = findViewById<RecyclerView>(R.id.rv_header_carousel)
                    val layoutManager = carouselView.layoutManager as LinearLayoutManager
                    val currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition()

                    // Moves one position ahead; reaching the trailing copy is turned back into
                    // position 1 by the scroll listener.
                    carouselView.smoothScrollToPosition(currentPosition + 1)
                }
            }, Helper.DURATION_4_SEC, Helper.DURATION_4_SEC)
        }
    }

    override fun onPause() {
        super.onPause()

        carouselTimer?.cancel()
        // A cancelled java.util.Timer cannot take new tasks, so it is dropped, and onResume builds
        // a fresh one.
        carouselTimer = null

        // After this reset, the next resume starts on image index 0 if the carousel has it, or
        // else at position 1.
        carouselImageID = 0
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_back -> {
                // Pops this activity's fragment back stack.
                supportFragmentManager.popBackStack()
            }
            else -> {
                Log.d(Helper.LOG_TAG, "Unsupported id: ${v.id}")
            }
        }
    }

    override fun onClickLink(url: String?) {
        // A null url throws NullPointerException before anything is tracked or opened.
        if (url == null) throw NullPointerException()

        // Records the tap, then opens the link in ActivityWebView as screen D2 with a slide-up
        // transition.
        analyticsAPIAccessor.trackUserAction(EventwindowD1_TipsSelect, url)
        val intent = Intent(this, ActivityWebView::class.java)
        intent.putExtra("screenID", Helper.ScreenID.D2.name)
        intent.putExtra("url", url)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
    }

    override fun onPageFinished() {}

    override fun finish() {
        super.finish()
        // The transition is set after super.finish so it applies to closing this activity,
        // including through the back button.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * selected defaults to true, so callers pass false only for the tabs that are not chosen.
     */
    private fun updateContentView(icon: ImageView, label: TextView, button: Button, content: FrameLayout, selected: Boolean = true) {
        val color = if (selected) R.color.ppGreen else R.color.gray5
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(this, color)))
        label.setTextColor(ContextCompat.getColor(this, color))
        // The chosen tab's button is disabled, so tapping the open tab again does nothing.
        button.isEnabled = !selected
        content.visibility = if (selected) View.VISIBLE else View.GONE
    }

    /**
     * selected must be 0 to 3; it indexes four parallel lists, the title list and the analytics
     * names, and any other value throws IndexOutOfBoundsException.
     */
    fun toggleTabBarItem(selected: Int) {
        val iconTargets = listOf<ImageView>(
            findViewById(R.id.icon_tips),
            findViewById(R.id.icon_manuals),
            findViewById(R.id.icon_faq),
            findViewById(R.id.icon_contact)
        )

        val captionTargets = listOf<TextView>(
            findViewById(R.id.tab_label_tips),
            findViewById(R.id.tab_label_manuals),
            findViewById(R.id.tab_label_faq),
            findViewById(R.id.tab_label_contact)
        )

        val buttonTargets = listOf<Button>(
            findViewById(R.id.btn_tab_bar_item_tips),
            findViewById(R.id.btn_tab_bar_item_manuals),
            findViewById(R.id.btn_tab_bar_item_faq),
            findViewById(R.id.btn_tab_bar_item_contact)
        )

        val contentTargets = listOf<FrameLayout>(
            findViewById(R.id.content_view_tips),
            findViewById(R.id.content_view_manuals),
            findViewById(R.id.content_view_faq),
            findViewById(R.id.content_view_contact)
        )

        // Every tab is updated each time, so exactly one content view stays visible.
        for (index in iconTargets.indices) {
            if (index == selected) {
                updateContentView(iconTargets[index], captionTargets[index], buttonTargets[index], contentTargets[index])
            } else {
                updateContentView(iconTargets[index], captionTargets[index], buttonTargets[index], contentTargets[index], false)
            }
        }

        // Screen Title
        val titleIds = listOf<Int>(
            R.string.txt_top_view_title_tips,
            R.string.txt_top_view_title_manuals,
            R.string.txt_top_view_title_faq,
            R.string.txt_top_view_title_contact
        )

        val topViewTitle: TextView = findViewById(R.id.txt_content_view_title)
        topViewTitle.text = getString(titleIds[selected])

        // Send analytics data
        val actionNames = listOf(
            "TipsTricks_selected",
            "Manual_selected",
            "FAQ_selected",
            "ContactUs_selected"
        )

        // Sends a page-view event named after the tab, including the first selection from
        // onCreate.
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, actionNames[selected])
    }

    /**
     * Example: imageNameList ["a","","b","c"] skips index 1 and gives [0,2,3] with count 3, then
     * the wrap copies make [3,0,2,3,0].
     */
    private fun setupCarouselItems() {
        carouselItemCount = 1
        carouselImageIDs.clear()
        carouselImageIDs.add(0)

        // An instrument whose id equals topViewInstrumentID must exist, or first throws
        // NoSuchElementException.
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }

        for (i in 1 until instrument.imageNameList.size) {
            if (instrument.imageNameList[i].isNotEmpty()) {
                carouselItemCount++
                carouselImageIDs.add(i)
            }
        }

        // Index 0 is always added first, so it is dropped here when its name is empty and another
        // image exists; e.g. ["","b"] ends as [1] with count 1, which gets no wrap copies.
        if (instrument.imageNameList[0].isEmpty() && (carouselItemCount > 1)) {
            carouselImageIDs.removeAt(0)
            carouselItemCount--
        }

        // Wrap-around copies of the last and first items for endless scrolling
        if (carouselItemCount > 1) {
            // The copy of the last item goes in front, then the copy of the first real item, now
            // at index 1, goes at the end.
            carouselImageIDs.add(0, carouselImageIDs.last())
            carouselImageIDs.add(carouselImageIDs[1])
        }
        Log.d(Helper.LOG_TAG, "carousel item count[$carouselItemCount]")
        Log.d(Helper.LOG_TAG, "carouselImageIDs: $carouselImageIDs")

        // Update page controls
        updatePageControl(findViewById(R.id.view_page_control_1), true)
        // Only three page dots exist: the second shows for two or more images, the third for three
        // or more.
        findViewById<View>(R.id.view_page_control_2).visibility = if (carouselItemCount > 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.view_page_control_3).visibility = if (carouselItemCount > 2) View.VISIBLE else View.GONE
    }

    private fun setupCarouselView() {
        val carouselView = findViewById<RecyclerView>(R.id.rv_header_carousel)
        // Attaching PagerSnapHelper makes each swipe or fling settle on exactly one item.
        carouselView.setHasFixedSize(true)
        carouselView.layoutManager = LinearLayoutManager(carouselView.context, LinearLayoutManager.HORIZONTAL, false)
        carouselView.adapter = RecyclerViewAdapterSceneDHeader(this)

        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(carouselView)

        carouselView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (carouselItemCount > 1) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    var position = layoutManager.findFirstCompletelyVisibleItemPosition()

                    // Reaching a copy jumps at once to the real item it copies: the trailing copy
                    // goes to position 1, the leading copy to size - 2, so the carousel seems to
                    // loop without end.
                    if (position ==  (carouselImageIDs.size - 1)) {
                        recyclerView.scrollToPosition(1)
                        position = 1
                    } else if (position == 0) {
                        position = carouselImageIDs.size - 2
                        recyclerView.scrollToPosition(position)
                    }

                    // Only positions 1 to 3 have dots, so any position above 3 leaves the dots as
                    // they are.
                    if (1 <= position && 3 >= position) {
                        updatePageControl(findViewById(R.id.view_page_control_1), position == 1)
                        updatePageControl(findViewById(R.id.view_page_control_2), position == 2)
                        updatePageControl(findViewById(R.id.view_page_control_3), position == 3)
                    }
                }
            }
        })
    }

    private fun updatePageControl(v: View, selected: Boolean) {
        val backgroundID = if (selected) R.drawable.bg_top_view_oval_on else R.drawable.bg_top_view_oval_off
        // The selected dot gets the "on" oval at full alpha; the rest get the "off" oval at 0.3
        // alpha.
        val alpha = if (selected) Helper.ALPHA_1 else Helper.ALPHA_0_3

        v.alpha = alpha
        v.background = ContextCompat.getDrawable(this, backgroundID)
    }

    companion object {
        /**
         * Shared by every instance of the screen and kept between launches; onResume reads it to
         * pick the starting carousel image, and onPause resets it to 0.
         */
        @JvmStatic
        var carouselImageID = 0
        /**
         * Shared flag that onStart reads and clears to rebuild the carousel from the current
         * instrument's images.
         */
        @JvmStatic
        var updateHeader = false
    }
}
