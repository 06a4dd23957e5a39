/*
 * Shows the update_dialog layout. Close dismisses the dialog, while the update button opens the
 * store page and leaves the dialog up. The layout is set in init, so setUpContent can fill the
 * texts before show.
 */
package vpn.fast.u

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import free.fast.vpn.com.R
import vpn.fast.p.OptionsAty

class UpdateDialog(context: Context) : Dialog(context, R.style.dialog) {
    init {
        setContentView(R.layout.update_dialog)
        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.update_action).setOnClickListener { OptionsAty.openStorePage(context) }
    }

    fun setUpContent(version: String, log: String) {
        findViewById<TextView>(R.id.update_version).text = version
        findViewById<TextView>(R.id.update_log).text = log
    }
}
