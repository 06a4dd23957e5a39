/*
 * Shows a short toast from any thread, hopping to the main thread through one shared handler when
 * needed.
 */
package vpn.fast.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.github.shadowsocks.Core

object UIUtils {
    /**
     * Created lazily on first access; blocks posted to it run on the main looper.
     */
    val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    fun showToast(text: String){
        // Toasts must be shown on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post {
                Toast.makeText(Core.app, text, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(Core.app, text, Toast.LENGTH_SHORT).show()
        }
    }
}
