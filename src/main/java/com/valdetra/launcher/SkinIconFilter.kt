/*
 * Maps launcher components to skinned icons, and decides which apps are hidden and what some of
 * them are titled. The constructor parses an XML resource whose root must be customicons and fills
 * mIconMap from its entry elements. fixIcon then asks the current skin for the mapped drawable.
 * hiddeApp and fixTitle read properties through Utils on every call instead of caching them, so a
 * changed property takes effect on the next call.
 */
package com.valdetra.launcher

import android.content.ComponentName
import android.content.Context
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Xml
import com.valdetra.utils.Utils
import java.util.HashMap
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import qin.skin.SkinCore

class SkinIconFilter(private val mContext: Context, customIcons: Int) :
    LauncherModel.Filter {
    /**
     * Filled only in the constructor and read by fixIcon. It is keyed by exact package and class,
     * and the first entry for a component is kept.
     */
    private val mIconMap = HashMap<ComponentName, IconInfo>()

    init {
        var parser: XmlResourceParser? = null
        try {
            // Any failure from here on, including a missing resource or a wrong root, is caught
            // below. The map then keeps whatever entries were added before it.
            parser = mContext.resources.getXml(customIcons)
            val attrs: AttributeSet = Xml.asAttributeSet(parser)

            beginDocument(parser, "customicons")

            // This is the depth of the root element. The loop walks every nested tag and stops at
            // the END_TAG that brings depth back to this level, or at the end of the document.
            val innerDepth = parser.depth
            var type = 0
            while ((parser.next()
                    .also { type = it } != XmlPullParser.END_TAG || parser.depth > innerDepth) && type != XmlPullParser.END_DOCUMENT
            ) {
                if (type == XmlPullParser.START_TAG) {
                    val nodeName = parser.getName()

                    // Attributes are resolved for every start tag, not just entry ones, and
                    // recycled below in both cases.
                    val array: TypedArray = mContext.obtainStyledAttributes(attrs, R.styleable.Entry)

                    if ("entry" == nodeName) {
                        val pkg = array.getString(R.styleable.Entry_pkg)
                        val clazz = array.getString(R.styleable.Entry_clazz)
                        val icon = array.getResourceId(R.styleable.Entry_icon, 0)
                        var resName = array.getString(R.styleable.Entry_resName)

                        if (!Utils.isEmptyStr(pkg)
                            && !Utils.isEmptyStr(clazz)
                        ) {
                            val comp = ComponentName(pkg!!, clazz!!)
                            if (!mIconMap.containsKey(comp)) {
                                // A missing resName is stored as "" so IconInfo holds a non-null
                                // String; the icon id falls back to 0 when absent.
                                if (resName == null) {
                                    resName = ""
                                }
                                mIconMap.put(comp, IconInfo(comp, resName, icon))
                            }
                        }
                    }
                    array.recycle()
                }
            }
        } catch (e: Exception) {
        } finally {
            parser?.close()
        }
    }

    override fun hiddeApp(pkg: String): Boolean {
        // Properties are read again on every call; each one hides its own packages.
        val browserHide = Utils.getPropForBoolean("persist.syu.browser_hide", false)
        val vehicleHistoryHide = Utils.getPropForBoolean("persist.syu.hide_via", false)
        // Example: with both properties true and pkg "com.valdetra.av", the first test fails on
        // the package and the second branch returns true. With only browserHide true, that package
        // returns false.
        if (browserHide && (pkg == "com.baidu.browser.apps" || "com.android.chrome" == pkg)) {
            return true
        } else if (vehicleHistoryHide) {
            return "com.valdetra.vehiclehistory" == pkg ||
                    "com.valdetra.doublecamera" == pkg ||
                    "com.valdetra.av" == pkg
        }
        return false
    }

    override fun fixIcon(componentName: ComponentName, icon: Drawable?): Drawable? {
        var icon = icon
        val info = mIconMap.get(componentName)
        if (info != null) {
            // Looks the drawable up by resName under type "drawable" in the current skin, together
            // with defId. A null result keeps the icon passed in, and unmapped components also get
            // the passed icon back, even if it is null.
            val skinCore = SkinCore.skinCore()
            val res = skinCore.getSkinDelegate()
                .getDrawable(info.resName, "drawable", info.defId)
            if (res != null) {
                icon = res
            }
        }
        return icon
    }

    override fun fixTitle(componentName: ComponentName): String? {
        // Only these two voice classes are renamed. The newname property wins over syu.voicename,
        // so newname "" and name "X" gives the fixed prefix plus "X". When both are empty, null is
        // returned.
        if ("com.valdetra.voice.VoiceLaunch" == componentName.getClassName() ||
            "com.valdetra.voice.Launch" == componentName.getClassName()
        ) {
            val name = Utils.getPropForString("syu.voicename", "")
            val newName = Utils.getPropForString("persist.syu.voice.newname", "")
            if (!TextUtils.isEmpty(newName)) {
                return "车助理·" + newName
            } else if (!TextUtils.isEmpty(name)) {
                return "车助理·" + name
            }
        }
        return null
    }

    /**
     * Advances to the first start tag. A document with none, or one whose root is not
     * firstElementName, throws XmlPullParserException, and the constructor's catch turns that into
     * an empty icon map.
     */
    private fun beginDocument(parser: XmlPullParser, firstElementName: String) {
        var type: Int
        while ((parser.next()
                .also { type = it } != XmlPullParser.START_TAG) && type != XmlPullParser.END_DOCUMENT
        ) {
        }

        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }

        if (parser.getName() != firstElementName) {
            throw XmlPullParserException(
                ("Unexpected start tag: found " + parser.getName() + ", expected "
                        + firstElementName)
            )
        }
    }

    /**
     * One parsed entry: the component, the skin resource name used by fixIcon's lookup, and defId,
     * which is the entry's icon resource id or 0.
     */
    data class IconInfo(
        val comp: ComponentName,
        val resName: String,
        val defId: Int
    )
}
