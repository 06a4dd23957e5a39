/*
 * Base for the app's screens: onCreate is final, so each subclass supplies its layout through
 * setView and builds on it in loadUI, and two helpers start another activity with or without
 * extras.
 */
package vpn.fast.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity

abstract class BaseActivity : FragmentActivity() {

    private val mHandler by lazy { Handler(Looper.getMainLooper()) }

    abstract fun setView(savedInstanceState: Bundle?): Int

    open fun loadUI(savedInstanceState: Bundle?) {}
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setView returns a layout id, which is inflated before loadUI runs so views exist there.
        setContentView(setView(savedInstanceState))

        loadUI(savedInstanceState)
    }


    fun <T : Activity> startAty(clazz: Class<T>,exts : Bundle) {

        val intent = Intent(this, clazz)
        intent.putExtras(exts)
        startActivity(intent)
    }
    fun <T : Activity> startAty(clazz: Class<T>) {

        startActivity(Intent(this, clazz))
    }


}
