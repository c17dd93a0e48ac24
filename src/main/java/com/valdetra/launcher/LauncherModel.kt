/*
 * Everything that changes the list funnels into reload, which queues one job on a single worker
 * thread. Jobs run in posting order and each posts a complete list, so the last job decides what
 * observers see. The pip app is routed separately: start watches the application's pip app,
 * setPipWindow repeats the current one, and both go to whichever window is set.
 */
package com.valdetra.launcher

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import androidx.lifecycle.MutableLiveData
import com.valdetra.launcher.apps.AppMetaData
import qin.skin.SkinCore
import syu.base.PipWindow

/**
 * Loads the launchable apps on its own worker, through the filter and without the packages that the
 * platform hides, and hands the list on through [apps]. The skin's icons change the list, so a new
 * skin reloads it. columnCount is the apps grid's width in cells.
 */
class LauncherModel(private val context: Context, private val filter: Filter, val columnCount: Int) :
    SkinCore.OnSkinAttrLoadedCompletedListener {

    /**
     * The model calls these on its worker thread, once per activity per reload. A true from
     * hiddeApp drops the activity, and a null from fixTitle keeps the platform's label.
     */
    interface Filter {
        fun hiddeApp(pkg: String): Boolean
        fun fixIcon(componentName: ComponentName, icon: Drawable?): Drawable?
        fun fixTitle(componentName: ComponentName): String?
    }

    val apps = MutableLiveData<List<AppMetaData>>()
    /**
     * The thread starts as soon as the model is built, so reload can post work before start is
     * called.
     */
    private val worker = Handler(HandlerThread("launcher_model").apply { start() }.looper)

    /**
     * Volatile because updateHideApps writes it on the caller's thread while the worker reads it;
     * the job copies it once, so a single pass sees a single list.
     */
    @Volatile
    private var hideApps: List<String> = emptyList()
    private var pipWindow: PipWindow? = null

    fun start() {
        reload()
        LauncherApplication.me.pipApp.observeForever { showPip(it) }
    }

    fun updateHideApps(packages: List<String>) {
        hideApps = packages
        reload()
    }

    override fun onSkinAttrLoadedCompleted() {
        reload()
    }

    /** The window shows the embedded app from now on; a tap on it opens that app. */
    fun setPipWindow(window: PipWindow) {
        pipWindow = window
        // Covers the case where start delivered the current app while no window was set yet.
        LauncherApplication.me.pipApp.value?.let { showPip(it) }
    }

    private fun showPip(app: AppMetaData) {
        pipWindow?.showApp(app.title, app.icon) { app.launch(context) }
    }

    private fun reload() {
        worker.post {
            val hidden = hideApps
            apps.postValue(LauncherApplication.me.mLauncherApps.getActivityList(null, Process.myUserHandle())
                .filter { !filter.hiddeApp(it.componentName.packageName) && it.componentName.packageName !in hidden }
                .map {
                    val cn = it.componentName
                    // getIcon(0) asks for the default density, and fixIcon may still return null,
                    // which the grid shows as an empty icon.
                    AppMetaData(cn, filter.fixTitle(cn) ?: it.label.toString(), filter.fixIcon(cn, it.getIcon(0)))
                })
        }
    }
}
