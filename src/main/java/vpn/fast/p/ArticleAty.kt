/*
 * Shows a title and body text passed in as intent extras. startPage packs them into a Bundle under
 * "title" and "content" and hands it to startAty. loadUI then reads them back into the terms
 * layout, with the title shown in two places.
 */
package vpn.fast.p

import android.os.Bundle
import android.view.View
import android.widget.TextView

import free.fast.vpn.com.R

import vpn.fast.R.id
import vpn.fast.main.BaseActivity

class ArticleAty : BaseActivity() {

    /**
     * Re-read from the intent on every access rather than cached, and a missing extra yields an
     * empty string instead of null.
     */
    val articleTitle: String
        get() = intent.getStringExtra("title") ?: ""

    val content: String
        get() = intent.getStringExtra("content") ?: ""

    override fun loadUI(bundle: Bundle?) {
        findViewById<TextView>(id.terms_subtitle).text = articleTitle
        findViewById<TextView>(id.terms_content).text= content
        findViewById<TextView>(id.terms_title_tv).text = articleTitle
    }

    override fun setView(bundle: Bundle?): Int {
        return R.layout.terms
    }

    fun back(view:View){
        finish()
    }

    companion object {
        fun startPage(context: BaseActivity, title: String, content: String) {
            Bundle().apply {
                putString("title", title)
                putString("content", content)
                context.startAty(ArticleAty::class.java, this)
            }
        }
    }
}
