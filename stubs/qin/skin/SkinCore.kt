// Stand-in for the skin library (qin.skin): a loaded skin is a properties file whose "suffix" picks the
// skinned twins of the app's own resources (name + suffix); with no skin the names resolve as they are.
package qin.skin

import android.content.Context
import android.view.View
import java.io.File
import java.util.Properties
import java.util.WeakHashMap
import qin.skin.item.attr.base.DrawableSkinAttr

class SkinCore private constructor(context: Context) {

    interface OnSkinAttrLoadedCompletedListener {
        fun onSkinAttrLoadedCompleted()
    }

    private var delegate = SkinDelegate(context, "")
    private val listeners = mutableListOf<OnSkinAttrLoadedCompletedListener>()
    private val attrs = WeakHashMap<View, DrawableSkinAttr>()

    fun getSkinDelegate(): SkinDelegate = delegate

    fun addOnSkinAttrLoadedCompletedListener(context: Context, listener: OnSkinAttrLoadedCompletedListener) {
        listeners += listener
    }

    fun addSkinAttr(view: View, attr: DrawableSkinAttr) {
        attrs[view] = attr
        attr.apply(view, delegate)
    }

    /** Loads the skin file at path; a file that can't be read leaves the current skin. */
    fun setupNewSkin(path: String) {
        val props = Properties()
        try {
            File(path).inputStream().use { props.load(it) }
        } catch (e: Exception) {
            return
        }
        load(props.getProperty("suffix", ""))
    }

    fun clear() = load("")

    private fun load(suffix: String) {
        delegate = SkinDelegate(delegate.context, suffix)
        attrs.forEach { (view, attr) -> attr.apply(view, delegate) }
        listeners.forEach { it.onSkinAttrLoadedCompleted() }
    }

    companion object {
        private var core: SkinCore? = null

        fun initialize(context: Context): SkinCore = SkinCore(context.applicationContext).also { core = it }

        fun skinCore(): SkinCore = core!!
    }
}
