// Stand-in for the maker's crash reporter (com.valdetra.crash): logs an uncaught exception, then hands it on.
package com.valdetra.crash

import android.content.Context
import android.util.Log

class CrashHandler(context: Context) : Thread.UncaughtExceptionHandler {
    private val previous = Thread.getDefaultUncaughtExceptionHandler()
    private val pkg = context.packageName

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        Log.e("CrashHandler", "$pkg crashed in ${t.name}", e)
        previous?.uncaughtException(t, e)
    }
}
