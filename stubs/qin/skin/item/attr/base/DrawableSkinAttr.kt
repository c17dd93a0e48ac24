// Stand-in for the skin library (qin.skin): a view attribute that takes a drawable from the skin.
package qin.skin.item.attr.base

import android.graphics.drawable.Drawable
import android.view.View
import qin.skin.SkinDelegate

abstract class DrawableSkinAttr(var defId: Int = 0) {
    var resTitle: String = ""

    abstract fun apply(view: View, newDrawable: Drawable)

    open fun apply(view: View, delegate: SkinDelegate) {
        delegate.getDrawable(resTitle, "drawable", defId)?.let { apply(view, it) }
    }
}
