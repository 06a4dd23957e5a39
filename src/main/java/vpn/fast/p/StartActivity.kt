/*
 * A loading screen that fills a progress image by animating its ClipDrawable level from 0 to full
 * (10000) and then leaves. A cold start opens MainActivity, while a hot start, marked by the isHot
 * extra, posts event 4 on LiveDataEventBus instead. Either way a start-complete event is posted
 * and the screen finishes. Each onResume with needReload set restarts the bar, and performToMain
 * then stretches the fill so it lasts about three seconds from the time loading began. endAnim
 * detaches every listener before ending an animation, so a replaced animation never calls its end
 * callback.
 */
package vpn.fast.p

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.drawable.ClipDrawable
import android.os.Bundle
import android.widget.ImageView
import free.fast.vpn.com.R
import vpn.fast.main.BaseActivity
import vpn.fast.main.EventController
import vpn.fast.utils.L
import vpn.fast.utils.LiveDataEventBus

class StartActivity : BaseActivity() {
    /**
     * Set in onResume and used by performToMain to measure how long loading has already run.
     */
    var loadingStartTime = 0L

    /**
     * Set in loadUI. The cast fails if the progress image's drawable is not a ClipDrawable.
     */
    lateinit var progressClip : ClipDrawable

    var needReload = true
    var isHot = false

    var currentLoadingAnim : ValueAnimator? = null

    override fun setView(savedInstanceState: Bundle?) = R.layout.start_ly

    // A running animation ends with the screen, so its callback cannot open the main screen later.
    override fun onDestroy() {
        super.onDestroy()
        endAnim()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Makes the next onResume restart the progress from zero.
        needReload = true
        L.e("TEST" , "ON NEW INTENT")
    }

    override fun loadUI(savedInstanceState: Bundle?) {
        val progressImg = findViewById<ImageView>(vpn.fast.R.id.progress)

        progressClip = progressImg.drawable as ClipDrawable
        isHot = intent.getBooleanExtra("isHot" , false)
    }



    override fun onResume() {
        super.onResume()
        L.e("TEST" , "onResume $needReload")

        if(!needReload) return

        loadingStartTime = System.currentTimeMillis()
        endAnim()
        // Resets the bar to empty, because endAnim leaves the level where it stopped.
        progressClip.level = 0

        // Runs from 0 to 8000 over 10 s, and its end callback does nothing.
        currentLoadingAnim = buildProgressAnim(0 , 8000 , 10000L) {

        }.apply {
            start()
        }

        performToMain()
    }

    fun performToMain() {
        endAnim()

        // If the bar is already full, the screen leaves at once with no animation.
        if(progressClip.level < 10000) {
            val dur = System.currentTimeMillis() - loadingStartTime
            L.e("TEST" , "performToMain -> dur:$dur")

            // Fills from the current level to full over what is left of 3 s, with at least 500 ms:
            // dur 1200 gives 1800 ms, and dur 3500 gives 500 ms.
            currentLoadingAnim = buildProgressAnim(progressClip.level ,10000 , if(dur > 3000) 500 else 3000 - dur) {
                goToMain()
            }.apply {
                start()
            }
        }
        else {
            goToMain()
        }
    }

    fun goToMain() {
        if(!isHot) {
            MainActivity.start(this@StartActivity)
        }
        else {
            LiveDataEventBus.setValue(4 , Any())
        }

        EventController
            .newEvent()
            .post(if(isHot) "fs_loading_hotstart_complete" else "fs_loading_coldstart_complete")

        // The screen finishes on both the cold and hot paths.
        finish()
    }


    /**
     * The empty override stops back presses from closing the screen while it loads.
     */
    override fun onBackPressed() {}

    // Animates the clip level of the progress image and calls callback when the animation ends.
    fun buildProgressAnim(from : Int, to : Int , duration: Long , callback : (Animator) -> Unit) : ValueAnimator {
        return ValueAnimator.ofInt(from,to).apply {
            addUpdateListener {
                progressClip.level = it.animatedValue as Int
            }

            this.duration = duration

            addListener(object : Animator.AnimatorListener{

                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The callback runs only on normal end. A cancel does not run it, and neither
                    // does end() after endAnim, which has already removed this listener.
                    callback(animation!!)
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

            })
        }
    }

    fun endAnim() {
        currentLoadingAnim?.apply {
            // Removing the update listener first means end() does not jump the level to the target
            // value, so the next animation resumes from the visible level.
            removeAllUpdateListeners()
            removeAllListeners()
            end()
        }
    }


}
