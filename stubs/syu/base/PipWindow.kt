// Stand-in for the maker's base library (syu.base): a small window that shows one app beside the media card.
package syu.base

import android.graphics.drawable.Drawable
import android.view.View

interface PipWindow {
    fun showApp(title: CharSequence?, icon: Drawable?, onClick: View.OnClickListener)
}
