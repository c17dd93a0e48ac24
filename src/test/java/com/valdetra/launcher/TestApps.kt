/*
 * Helpers that the launcher tests share around the app under test. install registers an app with
 * both the package manager shadow and the LauncherApps shadow. start builds MainActivity with the
 * HOME intent and keeps its controller in this object. stop and newIntent act on that controller,
 * so start must run first for newIntent; stop does nothing when no activity was started or it is
 * already destroyed. idle and waitFor move the main looper clock.
 */
package com.valdetra.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Process
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.TimeUnit

/** The device around the app in tests: installed apps, the start, and time passing. */
object TestApps {
    /**
     * The cast fails at once if the application under test is not a LauncherApplication.
     */
    val app: LauncherApplication get() = RuntimeEnvironment.getApplication() as LauncherApplication

    /** Installs a launchable app, as the package manager and LauncherApps report it. */
    fun install(pkg: String, cls: String) {
        val cn = ComponentName(pkg, cls)
        val info = ActivityInfo().apply {
            packageName = pkg
            name = cls
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(cn)
            // The CATEGORY_LAUNCHER filter lets package manager queries for launchable activities
            // find the component; the LauncherApps entry below serves the launcher's own app
            // listing.
            addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val internal = LauncherActivityInfoInternal(info, null, Process.myUserHandle())
        // LauncherActivityInfo is built by reflection from the context and the internal info,
        // because its constructor is not public.
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(
            Process.myUserHandle(), ReflectionHelpers.callConstructor(
                LauncherActivityInfo::class.java,
                ClassParameter.from(Context::class.java, app),
                ClassParameter.from(LauncherActivityInfoInternal::class.java, internal)
            )
        )
    }

    private lateinit var controller: ActivityController<MainActivity>

    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Runs what setup posted before the activity is handed to the test.
        idle()
        return controller.get()
    }

    /** Ends the started activity, so that its views leave the platform's state, which outlives a test. */
    fun stop() {
        // Runs pause, stop and destroy in lifecycle order.
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    /** The intent comes again to the running activity, as to a single task. */
    fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    /**
     * With ms at 0, only work already due runs; a larger value advances the looper clock that far.
     */
    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Lets the app's worker threads and the main looper run until done() or two seconds pass. */
    fun waitFor(done: () -> Boolean) {
        // 100 rounds of 20 ms looper time plus a 20 ms real sleep give other threads about two
        // seconds. A final check after the loop fails with "timed out".
        repeat(100) {
            idle(20)
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }
}
