// Stand-in for the maker's utility library (com.valdetra.utils): starts an app by its package.
package com.valdetra.utils

import android.content.Context
import android.content.Intent
import android.util.Log

object ActivityUtils {
    /** Opens the package's launch activity; false when it has none or can't be started. */
    fun startActivitySafely(context: Context, pkg: String): Boolean = try {
        val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        Log.e("ActivityUtils", "can't start $pkg", e)
        false
    }
}
