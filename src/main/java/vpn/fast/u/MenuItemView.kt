/*
 * Builds a menu row from an inflated layout, then sets its icon and title.
 */
package vpn.fast.u

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import free.fast.vpn.com.R

class MenuItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Passing this as the root attaches the layout's views as children, so findViewById in the
        // setters finds them.
        LayoutInflater.from(context).inflate(R.layout.menu_item, this)
    }

    fun setIcon(drawableRes: Int){
        findViewById<ImageView>(R.id.item_icon).setImageResource(drawableRes)
    }

    fun setTitle(title: String){
        findViewById<TextView>(R.id.item_title).text = title
    }
}
