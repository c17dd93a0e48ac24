// Stand-in for the skin library (qin.skin): resolves a resource name in the current skin.
package qin.skin

import android.content.Context
import android.graphics.drawable.Drawable

class SkinDelegate(val context: Context, private val suffix: String) {

    /** The skin's drawable for name, else the one of defId, else null. */
    fun getDrawable(name: String, type: String, defId: Int): Drawable? {
        val res = context.resources
        val id = res.getIdentifier(name + suffix, type, context.packageName)
            .takeIf { it != 0 } ?: res.getIdentifier(name, type, context.packageName)
        return when {
            id != 0 -> context.getDrawable(id)
            defId != 0 -> context.getDrawable(defId)
            else -> null
        }
    }
}
