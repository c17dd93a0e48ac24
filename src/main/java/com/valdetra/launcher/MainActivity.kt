/*
 * Hosts the launcher's fragment over a full-screen wallpaper switcher, drawn behind transparent
 * system bars. At creation it grants MediaManager notification listener access through a reflected
 * NotificationManager method. If that access is still missing, it opens the settings screen.
 * AppViewModel LiveData drives the wallpaper. Back presses and home intents go first to the hosted
 * BaseFragment, and alreadyOnHome tracks, through short posted delays, whether this activity is in
 * front.
 */
package com.valdetra.launcher

import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.style.IGoApps

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import syu.base.BaseFragment
import syu.reflex.ReflexMethod

class MainActivity : AppCompatActivity(), ViewSwitcher.ViewFactory {
    val isHostTop: Boolean get() = alreadyOnHome
    var mWallpaper: ImageSwitcher? = null
    /**                       是否当前activity的top                         */
    var alreadyOnHome = true
    val wallpaperManager: WallpaperManager by lazy { WallpaperManager.getInstance(this) }
    /**
     * Taken from the application object rather than a ViewModelProvider, so its lifetime follows
     * that object and not this activity.
     */
    private val appModel : AppViewModel by lazy { LauncherApplication.me.appModel }
    private val sharedPreferences: SharedPreferences by lazy { getSharedPreferences(LauncherApplication.NAME_SP, Context.MODE_PRIVATE) }
    private val mH : Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Posted from onResume and cancelled in onPause, so a pause soon after a resume leaves the
     * flag false.
     */
    private val resume = Runnable {
        alreadyOnHome = true
    }
    /**
     * Posted 80 ms after onPause and cancelled by onResume, so a pause followed by a resume within
     * 80 ms never clears the flag.
     */
    private val pause = Runnable {
        alreadyOnHome = false
    }


    /**
     * The shared DisplayMetrics are changed in place whenever any of the three values differs, so
     * every later lookup sees them. Example: on a 240 dpi screen, density 1.5 becomes 1, and 100dp
     * maps to 100 px instead of 150.
     */
    override fun getResources(): Resources {
        val resources =  super.getResources()
        // force fixed density values (mdpi, text scaled 1.25)
        val displayMetrics = resources.displayMetrics
        val isUseSystemValues = (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM && displayMetrics.density == 1f
                && displayMetrics.scaledDensity == 1.25f
                )
        if (!isUseSystemValues) {
            displayMetrics.density = 1f
            displayMetrics.scaledDensity = 1.25f
            displayMetrics.densityDpi = DisplayMetrics.DENSITY_MEDIUM
        }

        return  resources
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // Clearing before and after the superclass call leaves the bundle empty, so a recreated
        // activity restores no saved fragment or view state.
        outState.clear()
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("Home", "MainActivity --->>> onCreate  this: $this  ")
        setContentView(R.layout.activity_main)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.statusBarColor = Color.TRANSPARENT
        window?.navigationBarColor = Color.TRANSPARENT
        val mNotificationManager = getSystemService(NotificationManager::class.java)
        // grant notification listener access to MediaManager
        ReflexMethod<Void?>("setNotificationListenerAccessGranted").setupClass(NotificationManager::class.java).target(mNotificationManager).params(ComponentName(packageName, MediaManager::class.java.canonicalName), true).call()
        // Checked 150 ms later on the main looper; if this package is not among the enabled
        // listeners, the user is sent to grant it by hand.
        mH.postDelayed({
            if (!NotificationManagerCompat.getEnabledListenerPackages(this)
                    .contains(packageName)) {
                openNotificationAccess()
            }
        }, 150)


        mWallpaper = findViewById<ImageSwitcher>(R.id.home_wallpaper)
        mWallpaper?.setFactory(this)
        appModel.mWallPaperDrawable.observe(this) {
            mWallpaper?.setImageDrawable(it);
        }
        // The name plus LauncherApplication.tailName is looked up as a drawable in this package;
        // an empty name or an id of 0 is ignored, and otherwise the system wallpaper is set after
        // 800 ms.
        appModel.defWallpaper.observe(this) {
            if (it.isNotEmpty()) {
                val wallpaperId: Int = resources.getIdentifier(it + LauncherApplication.tailName, "drawable", packageName)
                if (wallpaperId != 0) {
                    MainScope().launch {
                        delay(800)
                        wallpaperManager.setResource(wallpaperId)
                    }
                }
            }
        }

        intent?.also {
            if (it.action == "com.valdetra.home") {
                val fragment = findHost()
                if (fragment is IGoApps) {
                    fragment.gotoApps()
                }
            }
        }
    }

    /**
     * A HOME-category intent while alreadyOnHome is true becomes a back press on the hosted
     * fragment; coming from another app the flag is already false, so nothing happens.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        intent?.also {
            if (it.action == "com.valdetra.home") {
                val fragment = findHost()
                if (fragment is IGoApps) {
                    fragment.gotoApps()
                }
            } else if (alreadyOnHome && it.categories?.contains(Intent.CATEGORY_HOME) == true) {
                findHost()?.onBackPressed()
            }

        }
    }

    /**
     * The fragment handles back first; the default runs only when there is no fragment or it
     * returns false.
     */
    override fun onBackPressed() {
        val fragment = findHost()
        if (fragment == null) {
            super.onBackPressed()
        } else {
            if (!fragment.onBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    override fun onPause() {
        Log.e("Home", "MainActivity --->>> onPause  this: $this")
        mH.removeCallbacks(resume)
        mH.postDelayed(pause, 80)
        super.onPause()
    }
    /**
     * The delayed resume post happens only if the flag was still true on entry, and the flag is
     * set true right after super.onResume.
     */
    override fun onResume() {
        Log.e("Home", "MainActivity --->>> onResume  this: $this")
        mH.removeCallbacks(pause)
        if (alreadyOnHome){
            mH.postDelayed( resume, 200)
        }
        super.onResume()
        alreadyOnHome = true
    }

    override fun onDestroy() {
        mH.removeCallbacks(resume)
        mH.removeCallbacks(pause)
        Log.e("Home", "MainActivity --->>> onDestroy  this: $this")
        super.onDestroy()
    }

    /**
     * Clears the flag at once when the user leaves, without waiting for the 80 ms pause update.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        alreadyOnHome = false
    }

    private fun openNotificationAccess() {
        startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }

    /**
     * Builds each ImageSwitcher child: full size, stretched without keeping aspect ratio, over
     * black.
     */
    override fun makeView(): View {
        val iv = ImageView(this)
        iv.setBackgroundColor(Color.BLACK)
        iv.scaleType = ImageView.ScaleType.FIT_XY
        iv.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return iv
    }

    fun startWallpaperActivity() {
        startActivityForResult(Intent(this, WallpaperActivity::class.java), 10001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Anything in host_fragment that is not a BaseFragment counts as no fragment for the callers.
     */
    private fun findHost(): BaseFragment? {
        supportFragmentManager.findFragmentById(R.id.host_fragment).also {
            return if (it is BaseFragment) it else null
        }
    }

    fun hiddeBackground(hidde : Boolean){
        mWallpaper?.apply {
            visibility = if (hidde) View.GONE else View.VISIBLE
        }
    }
}
