/*
 * LauncherModel drives this card through PipWindow; each showApp call replaces the icon, the title
 * and the tap action.
 */
package com.valdetra.launcher.style

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.launcher.R
import syu.base.BaseFragment
import syu.base.PipWindow

/** The pip card's window: shows the app that LauncherModel hands it. */
class StylePipApp : BaseFragment(R.layout.auto_style_app_item), PipWindow {
    override fun showApp(title: CharSequence?, icon: Drawable?, onClick: View.OnClickListener) {
        // Before the view exists, or after it is gone, the call is dropped, and the app shows only
        // when the next one arrives.
        val view = view ?: return
        view.findViewById<ImageView>(R.id.app_icon).setImageDrawable(icon)
        view.findViewById<TextView>(R.id.app_title).text = title
        view.setOnClickListener(onClick)
    }
}
