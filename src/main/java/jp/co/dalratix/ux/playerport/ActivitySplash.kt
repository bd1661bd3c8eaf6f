/*
 * Shows the launch screen: creation runs the application's one-time setup, and each start may
 * begin instrument registration before playing the logo fade that leads to ActivitySceneA.
 * Registration runs only for a signed-in user who has an instrument that is neither registered nor
 * set to register later. The connecting text it shows stays up until the fade-out ends.
 * animateViewAlpha calls itself once: the end of the fade-in posts the fade-out through a Handler,
 * and the end of the fade-out opens the next screen and finishes this one.
 */
package jp.co.dalratix.ux.playerport

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import jp.co.dalratix.ux.playerport.data.PPDataModel

class ActivitySplash : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_splash)

        // instance is set in GlobalApplication.onCreate, and the safe call skips setup while it is
        // still null.
        GlobalApplication.instance?.initialize()
    }

    override fun onStart() {
        super.onStart()
        if (PPDataModel.isSignedIn) {
            // firstOrNull only checks that such an instrument exists, because the registration
            // call below is not given that instrument.
            val unregisteredInstrument = PPDataModel.instrumentList.firstOrNull{!it.isRegistered && !it.isRegisterLater}
            if(unregisteredInstrument != null) {
                val txConnecting = findViewById<TextView>(R.id.txt_connecting)
                Helper.scaleTextViewSize(txConnecting)
                txConnecting.visibility = View.VISIBLE
                Helper.registAllInstruments(EventwindowA0_products)
            }
        }
        val imgSplash = findViewById<ImageView>(R.id.img_logo_a1)
        animateViewAlpha(imgSplash)
    }

    // Fades the view in, then out again after a pause, and then opens the first scene
    fun animateViewAlpha(v: View, fadeIn: Boolean = true) {

        val fromAlpha = if (fadeIn) Helper.ALPHA_0 else Helper.ALPHA_1
        val toAlpha = if (fadeIn) Helper.ALPHA_1 else Helper.ALPHA_0

        val anim = AlphaAnimation(fromAlpha, toAlpha).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = Helper.DURATION_1_SEC
        }

        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                if (fadeIn) {
                    // The fade-in's end callback runs on the main thread, so this Handler posts
                    // the fade-out back to that thread after the pause.
                    Handler().postDelayed({ animateViewAlpha(v, false) }, Helper.DURATION_1_SEC)
                } else {
                    v.visibility = View.GONE
                    val txConnecting = findViewById<TextView>(R.id.txt_connecting)
                    txConnecting.visibility = View.GONE

                    val intent = Intent(this@ActivitySplash, ActivitySceneA::class.java)
                    startActivity(intent)
                    // Finishing removes the splash, so going back from ActivitySceneA does not
                    // return here.
                    finish()
                }
            }

            override fun onAnimationStart(animation: Animation) {

            }

        })

        v.startAnimation(anim)
    }
}
