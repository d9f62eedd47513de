/*
 * Keeps a view's content clear of the status and navigation bars by adding their heights to its
 * own top and bottom padding.
 */
package chat.mowan

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 给根 View 设一个作用于 systemBars（状态栏 + 导航栏）的 inset 监听器，
 * 把系统栏高度加到原上下内边距之上，避免内容被系统栏盖住。
 */
fun View.padForSystemBars() {
    // These are read once, so each inset pass adds bar heights to the original padding instead of
    // stacking them.
    val padTop = paddingTop
    val padBottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            v.paddingLeft,
            padTop + bars.top,
            v.paddingRight,
            padBottom + bars.bottom
        )
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    ViewCompat.requestApplyInsets(this)
}
