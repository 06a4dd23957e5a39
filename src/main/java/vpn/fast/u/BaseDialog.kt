/*
 * Builds a dialog with a fixed style and layout, then fills in its title, message and action
 * button and wires the close icon.
 */
package vpn.fast.u

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import free.fast.vpn.com.R

class BaseDialog(context: Context) : Dialog(context, R.style.dialog) {
    init {
        setContentView(R.layout.normal_dialog)
    }

    /**
     * The title view is changed only for a non-null title. The action button does not dismiss the
     * dialog, so onClick receives it and decides.
     */
    fun settleContent(title: String? = null, content: String?, btnContent: String, onClick: (BaseDialog) -> Unit) {
        if (title != null) {
            findViewById<TextView>(R.id.dialog_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.dialog_title).text = title
        }
        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.dialog_subtitle).text = content
        findViewById<TextView>(R.id.dialog_action).text = btnContent

        findViewById<TextView>(R.id.dialog_action).setOnClickListener {
            onClick(this@BaseDialog)
        }
    }
}
