/*
 * Shows a connect or disconnect result screen chosen by the "isSucc" extra, posts a
 * "fs_result_show" event, and loads a native ad into the end_ad view. startPage launches it from
 * the application context. initView registers the ad view's child views before starting the
 * Dispatcher, whose first callback fills them once an ad arrives. onDestroy finishes that
 * dispatcher.
 */
package vpn.fast.p

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.github.shadowsocks.Core
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

import free.fast.vpn.com.R

import vpn.fast.R.id
import vpn.fast.main.ADSrcManager
import vpn.fast.main.BaseActivity
import vpn.fast.main.EventController

class EndingPage : BaseActivity() {

    /**
     * Defaults to false, so a launch without the extra shows the disconnected state.
     */
    val isSucc: Boolean
        get() = intent.getBooleanExtra("isSucc", false)

    override fun loadUI(bundle: Bundle?) {
        initView()
    }

    fun initView() {
        findViewById<ImageView>(id.end_logo)
            .setImageResource(if (isSucc) R.drawable.end_succeed else R.drawable.end_diss)
        findViewById<TextView>(id.end_title)
            .setTextColor(Color.parseColor(if (isSucc) "#328AFF" else "#E1E1E1"))
        findViewById<TextView>(id.end_title)
            .text = if (isSucc) getString(R.string.end_conn_title) else getString(R.string.end_disconn_title)
        findViewById<TextView>(id.end_subtitle)
            .text = if (isSucc) getString(R.string.end_conn_tips) else getString(R.string.end_disconn_tips)

        EventController.newEvent().post("fs_result_show")


        // Asset views are registered on the UnifiedNativeAdView before setNativeAd is called, so
        // the ad is tied to these views; the casts below rely on ad_title, ad_subtitle and
        // ad_action being TextViews and ad_icon an ImageView.
        findViewById<UnifiedNativeAdView>(id.end_ad).mediaView = findViewById(id.ad_media)
        findViewById<UnifiedNativeAdView>(id.end_ad).iconView = findViewById(id.ad_icon)
        findViewById<UnifiedNativeAdView>(id.end_ad).headlineView = findViewById(id.ad_title)
        findViewById<UnifiedNativeAdView>(id.end_ad).bodyView = findViewById(id.ad_subtitle)
        findViewById<UnifiedNativeAdView>(id.end_ad).callToActionView = findViewById(id.ad_action)

        // Fills the native ad view once an ad is delivered
        adSrc  = ADSrcManager.Dispatcher(
            2, -1, {
                // Throws ClassCastException if the dispatcher delivers any other object type.
                val ad = it as UnifiedNativeAd
                findViewById<UnifiedNativeAdView>(id.end_ad).setBackgroundColor(Color.parseColor("#262B3A"))
                findViewById<UnifiedNativeAdView>(id.end_ad).setNativeAd(ad)
                findViewById<ImageView>(id.ad_tag).visibility = View.VISIBLE
                findViewById<UnifiedNativeAdView>(id.end_ad).callToActionView.visibility = View.VISIBLE
                (findViewById<UnifiedNativeAdView>(id.end_ad).headlineView as TextView).text = ad.headline
                (findViewById<UnifiedNativeAdView>(id.end_ad).bodyView as TextView).text = ad.body
                (findViewById<UnifiedNativeAdView>(id.end_ad).iconView as ImageView).setImageDrawable(ad.icon?.drawable)
                (findViewById<UnifiedNativeAdView>(id.end_ad).callToActionView as TextView).text = ad.callToAction
            }, {

            },
            {

            }
        )

        adSrc?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nullable because initView may not have run; stops the dispatcher along with the screen.
        adSrc?.finish()
    }

    override fun setView(bundle: Bundle?): Int {
        return R.layout.end_page
    }

    fun back(view: View) {
        finish()
    }

    @JvmField
    var adSrc: ADSrcManager.Dispatcher? = null

    companion object {
        fun startPage(succeed: Boolean) {
            Core.app.startActivity(Intent(Core.app, EndingPage::class.java).also {
                // Needed because Core.app is not an Activity, and starting an activity from a
                // non-activity context without this flag throws.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.putExtra("isSucc", succeed)
            })
        }
    }
}
