// Stand-in for the ads SDK's native ad formats: a blank ad and the views that show it.
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAd(val headline: String?, val body: String?, val icon: Image?, val callToAction: String?) {
    class Image(val drawable: Drawable?)
}

class MediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class UnifiedNativeAdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    lateinit var mediaView: MediaView
    lateinit var iconView: View
    lateinit var headlineView: View
    lateinit var bodyView: View
    lateinit var callToActionView: View
    var shownAd: UnifiedNativeAd? = null

    /**
     * Only keeps the ad; the SDK also tracks impressions and clicks on the asset views.
     */
    fun setNativeAd(ad: UnifiedNativeAd) {
        shownAd = ad
    }
}
