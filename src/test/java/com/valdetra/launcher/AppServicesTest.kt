/*
 * Drives the application through TestApps and checks what it leaves in preferences, the
 * WallpaperManager shadow, the app model and the display metrics. tearDown stops it after every
 * test, so each test starts fresh; idle advances delayed work, and waitFor polls for results that
 * worker threads post.
 */
package com.valdetra.launcher

import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.ImageSwitcher
import android.widget.ImageView
import com.valdetra.crash.CrashHandler
import com.valdetra.launcher.TestApps.app
import com.valdetra.launcher.TestApps.idle
import com.valdetra.launcher.TestApps.install
import com.valdetra.launcher.TestApps.start
import com.valdetra.launcher.TestApps.waitFor
import com.valdetra.launcher.media.MediaManager
import com.valdetra.manger.module.main.MainModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class AppServicesTest {
    /**
     * Getters, so each read uses the current app and not one from an earlier test.
     */
    private val wallpaper get() = WallpaperManager.getInstance(app)
    private val prefs get() = app.getSharedPreferences(LauncherApplication.NAME_SP, 0)

    @After
    fun tearDown() = TestApps.stop()

    @Test
    fun longPressPicksWallpaperThatIsKeptAndShown() {
        val activity = start()
        (activity.findViewById<View>(R.id.vehicle_view).parent as View).performLongClick()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(WallpaperActivity::class.java, intent).setup().get()
        (picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertTrue(picker.isFinishing)
        assertEquals("wallpaper_02", prefs.getString(LauncherApplication.DEF_WALLPAPER, null))
        // Lets the delayed wallpaper work run before the shadow is checked.
        idle(800)
        assertTrue(wallpaper.hasResourceWallpaper(R.drawable.wallpaper_02))

        // the host's WallpaperManager has no picture to hand on; the app's model brings it to the switcher
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        idle()
        val picture = ColorDrawable(Color.RED)
        app.appModel.mWallPaperDrawable.value = picture
        val switcher = activity.findViewById<ImageSwitcher>(R.id.home_wallpaper)
        // The switcher alternates between two image views, so the picture may land in either one.
        assertTrue((0..1).any { (switcher.getChildAt(it) as ImageView).drawable === picture })

        // An unknown name must leave the applied wallpaper unchanged.
        app.appModel.defWallpaper.value = "no_such_wallpaper"
        idle(800)
        assertTrue(wallpaper.hasResourceWallpaper(R.drawable.wallpaper_02))
    }

    @Test
    fun nightLoadsTheNightSkinAndWallpaperAndDayClearsThem() {
        LauncherApplication.currentNightMode = null
        install("com.valdetra.media", "com.valdetra.media.music.MusicActivity")
        start()
        MainModel().hideApps.value = emptyList()
        // Waits for the skin file and for the one installed app to load, so the icon checks below
        // read a real list.
        waitFor { File(app.skinFilePath).exists() && app.mLauncherModel.apps.value?.size == 1 }
        // The resource id the first app's icon was created from tells a day icon from a night one.
        val icon = { shadowOf(app.mLauncherModel.apps.value!![0].icon).createdFromResId }

        // Changes the qualifiers, reports the new configuration to the application as the system
        // would, then lets delayed work run.
        val turn = { qualifier: String ->
            RuntimeEnvironment.setQualifiers(qualifier)
            app.onConfigurationChanged(app.resources.configuration)
            idle(800)
        }
        turn("+night")
        // At night tailName is _n, which picks the _n wallpaper and icon.
        assertEquals("_n", LauncherApplication.tailName)
        assertTrue(wallpaper.hasResourceWallpaper(R.drawable.wallpaper_def_n))
        waitFor { icon() == R.drawable.icon_app_music_n }

        turn("+notnight")
        assertEquals("", LauncherApplication.tailName)
        assertTrue(wallpaper.hasResourceWallpaper(R.drawable.wallpaper_def))
        // waitFor, because the icon changes only after the reload that the model's worker posts.
        waitFor { icon() == R.drawable.icon_app_music }
    }

    @Test
    fun stateIsWrittenBackAndFollowsThePlatform() {
        idle()
        app.appModel.mTripAutoPager.value = false
        app.appModel.mVehicleColor.value = 0x123456
        // Read straight after the sets with no idle, so the values must be written back
        // synchronously.
        assertFalse(prefs.getBoolean(LauncherApplication.AUTO_PAGER, true))
        assertEquals(0x123456, prefs.getInt(LauncherApplication.DEF_VEHICLE_COLOR, 0))

        val main = MainModel()
        // Another app comes to the top, then the launcher itself; the last app kept is the one
        // before the launcher.
        main.topApp.value = "com.example.notes"
        main.topApp.value = app.packageName
        idle()
        assertEquals("com.example.notes", app.appModel.mLastApp.value)

        // An empty default navigation falls back to a built-in package, while a set one is
        // returned as is.
        main.defNavi.value = ""
        assertEquals("com.autonavi.amapauto", app.getDefNavi())
        main.defNavi.value = "com.example.navi"
        assertEquals("com.example.navi", app.getDefNavi())
    }

    @Test
    fun listenerAccessIsGrantedAndItsSettingsOpenWhileNotEnabled() {
        val activity = start()
        val listener = ComponentName(app, MediaManager::class.java)
        // Start-up grants the listener access, yet the activity still opens the listener settings
        // after 150 ms while the listener is not enabled.
        assertTrue(app.getSystemService(NotificationManager::class.java).isNotificationListenerAccessGranted(listener))
        idle(150)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun settingsListsRoundTripThroughPreferences() {
        val settings = Settings(app)
        val notes = ComponentName("com.example.notes", "com.example.notes.Main")
        settings.setCommonApps(listOf(notes))
        assertEquals(listOf(notes), Settings(app).getCommonApps())
        // Embedded apps drop duplicates and come back in no set order, hence the sort; component
        // lists keep duplicates and order.
        settings.setEmbeddedApps(listOf("a", "b", "a"))
        assertEquals(listOf("a", "b"), settings.getEmbeddedApps().sorted())
        settings.setComponentNames("dock", listOf(notes, notes))
        assertEquals(listOf(notes, notes), settings.getComponentNames("dock"))
        // A stored value that is not JSON reads as an empty list, not an exception.
        settings.mSp.edit().putString("dock", "not json").commit()
        assertTrue(settings.getComponentNames("dock").isEmpty())
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-hdpi")
    fun startInstallsCrashHandlerFixedDensityAndVideoCallbacks() {
        val activity = start()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        // hdpi would give 240 dpi, but both the application's and the activity's metrics must show
        // 160 dpi with a scaled density of 1.25.
        for (metrics in listOf(app.resources.displayMetrics, activity.resources.displayMetrics)) {
            assertEquals(160, metrics.densityDpi)
            assertEquals(1.25f, metrics.scaledDensity)
        }
        val reported = mutableListOf<Boolean>()
        val video = LauncherApplication.VideoCallback(1) { reported += it }
        // A ready video reports true and an invalid one false, in call order.
        video.videoReady(0, Size(1280, 720))
        video.videoInvalid()
        assertEquals(listOf(true, false), reported)
    }
}
