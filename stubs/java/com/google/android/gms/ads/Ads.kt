// Stand-in for the ads SDK (the old API that the app uses is not served). It serves no ads: a load
// finishes on the main looper a moment later (LOAD_MS) with a plain blank ad, and show() closes
// the ad at once.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.UnifiedNativeAd

private val main = Handler(Looper.getMainLooper())
private const val LOAD_MS = 100L

object MobileAds {
    /**
     * Calls onComplete at once, while the SDK calls it later, once initialization finishes.
     */
    fun initialize(context: Context, onComplete: () -> Unit) {
        onComplete()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdClosed() {}
}

class InterstitialAd(val context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener = AdListener()
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        main.postDelayed({
            isLoaded = true
            adListener.onAdLoaded()
        }, LOAD_MS)
    }

    fun show() {
        isLoaded = false
        adListener.onAdClosed()
    }
}

class AdLoader private constructor(private val onLoaded: (UnifiedNativeAd) -> Unit) {
    fun loadAd(request: AdRequest) {
        main.postDelayed({ onLoaded(UnifiedNativeAd("Ad", "", UnifiedNativeAd.Image(ColorDrawable(Color.GRAY)), "Open")) }, LOAD_MS)
    }

    class Builder(val context: Context, val adUnitId: String) {
        private var onLoaded: (UnifiedNativeAd) -> Unit = {}

        fun forUnifiedNativeAd(onLoaded: (UnifiedNativeAd) -> Unit) = apply { this.onLoaded = onLoaded }
        /**
         * Drops the listener, so no load failure is ever reported, unlike the SDK.
         */
        fun withAdListener(listener: AdListener) = this
        fun build() = AdLoader(onLoaded)
    }
}
