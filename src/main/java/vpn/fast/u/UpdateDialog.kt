package vpn.fast.u

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import free.fast.vpn.com.R

class UpdateDialog(context: Context) : Dialog(context, R.style.dialog) {
    init {
        setContentView(R.layout.update_dialog)
        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.update_action).setOnClickListener { openStore() }
    }

    fun setUpContent(version: String, log: String) {
        findViewById<TextView>(R.id.update_version).text = version
        findViewById<TextView>(R.id.update_log).text = log
    }

    // Opens the store page in the store app, or with any other handler when the store is absent.
    private fun openStore() {
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=free.fast.vpn.com")
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"))
        } catch (e: Exception) {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
