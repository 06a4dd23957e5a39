/*
 * A settings screen that fills four menu rows with icons and titles, shows the app version, and
 * answers taps by rating, sharing or opening the terms or privacy articles. Each public handler
 * takes a View, as click handlers do, and starts another screen or finishes this one. The
 * companion's store helper is static, so other code can open the store page with any Context.
 */
package vpn.fast.p

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.github.shadowsocks.Core
import free.fast.vpn.com.R
import vpn.fast.main.BaseActivity
import vpn.fast.u.MenuItemView

class OptionsAty : BaseActivity() {

    /**
     * Returns the layout resource id that BaseActivity inflates for this screen.
     */
    override fun setView(savedInstanceState: Bundle?) = R.layout.option_aty

    override fun loadUI(savedInstanceState: Bundle?) {
        super.loadUI(savedInstanceState)
        initView()
    }

    /**
     * Each MenuItemView is looked up by id in the vpn.fast R class but gets its icon and text from
     * the free.fast.vpn.com R class.
     */
    fun initView() {
        val rateUsItem = findViewById<MenuItemView>(vpn.fast.R.id.menu_rate_us)
        rateUsItem.setIcon(R.drawable.icon_rate_us)
        rateUsItem.setTitle(getString(R.string.rate_us))

        val shareItem = findViewById<MenuItemView>(vpn.fast.R.id.menu_share)
        shareItem.setIcon(R.drawable.icon_share)
        shareItem.setTitle(getString(R.string.share_title))

        val termItem = findViewById<MenuItemView>(vpn.fast.R.id.menu_term)
        termItem.setIcon(R.drawable.icon_term)
        termItem.setTitle(getString(R.string.term_of_service))

        val privacyItem = findViewById<MenuItemView>(vpn.fast.R.id.menu_privacy)
        privacyItem.setIcon(R.drawable.icon_privacy)
        privacyItem.setTitle(getString(R.string.privacy))

        val version = findViewById<TextView>(vpn.fast.R.id.menu_version)
        // The label is built from versionName in Core.packageInfo, so it follows the installed
        // package rather than a string resource.
        version.text = "Version ${Core.packageInfo.versionName}"

    }

    fun rateUs(view: View) {
        openStorePage(this)
    }

    fun share(view: View) {
        // Sends the share_content string as plain text, and the chooser titled with the app name
        // lets the user choose the target app.
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content))
        }
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
    }

    fun openTerm(view: View) {
        // ArticleAty receives the page title and its full body text as two strings.
        ArticleAty.startPage(
            this,
            getString(R.string.t_of_s),
            getString(R.string.term_content)
        )
    }

    fun openPrivacy(view: View) {
        ArticleAty.startPage(
            this,
            getString(R.string.privacy_policy),
            getString(R.string.privacy_content)
        )
    }

    fun back(view: View) {
        finish()
    }

    companion object {
        /**
         * The first intent is limited to the Play Store app by its package; if starting it throws,
         * for example because that app is missing, the same URL is opened without a package so any
         * app that handles the link can show it.
         */
        fun openStorePage(context: Context) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data =
                        Uri.parse("https://play.google.com/store/apps/details?id=free.fast.vpn.com")
                    setPackage("com.android.vending")
                }

                context.startActivity(intent)
            } catch (e: Exception) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data =
                        Uri.parse("https://play.google.com/store/apps/details?id=free.fast.vpn.com")
                }
                context.startActivity(intent)

            }
        }
    }
}
