/*
 * MediaManager posts one on every session change; with no session the package is empty, so isValid
 * is false.
 */
package com.valdetra.launcher.media

import android.graphics.drawable.Drawable

/** The app that owns the active media session; no package means none. */
data class MediaApp(val packageName: String, val appTitle: String, val appIcon: Drawable?) {
    fun isValid(): Boolean = packageName.isNotEmpty()
}
