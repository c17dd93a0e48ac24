/*
 * Sets up process-wide launcher state when the app starts: a single background worker thread, view
 * models and media presenters created on first use, a few settings saved in preferences, day/night
 * skin switching and fixed display density. The init block builds workHandler before onCreate
 * runs, because the debounce, radio and music setup and the wallpaper receiver all post to it.
 * onCreate first starts a thread that copies the skin file, sets the static me, and creates and
 * starts mLauncherModel by registering it with SkinCore. It then loads saved settings into
 * appModel, attaches observers that write changes back, and registers the wallpaper receiver.
 * Later configuration changes go through refreshDayNight, which swaps skins and the tailName
 * suffix.
 */
package com.valdetra.launcher

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.LauncherApps
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size

import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData

import com.valdetra.crash.CrashHandler
import com.valdetra.launcher.apps.AppMetaData
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.launcher.utils.isCurrentNightMode
import com.valdetra.manger.AutoManager
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.vehicle.VehicleModel
import com.valdetra.manger.module.video.VideoAdapter
import com.valdetra.media.service.MediaPresenter

import qin.skin.SkinCore

import syu.base.BaseApp
import syu.utils.FileUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class LauncherApplication : BaseApp() {

    private var hasRearVideo = false

    private var hasFrontVideo = false

    val mTripManager: TripManager by lazy {
        TripManager(this)
    }

    interface UpdateIcon {
        fun onUpdate(icon: Bitmap)
    }

    /**
     * Built on first access with an icon filter read from R.xml.custom_icons and started at once.
     * SkinCore registration in onCreate is that first access.
     */
    val mLauncherModel: LauncherModel by lazy {
        LauncherModel(this, SkinIconFilter(this, R.xml.custom_icons), 4).apply {
            start()
        }
    }
    /**
     * Each model comes from the app's view model provider, so every caller shares one instance.
     */
    val radioModel: RadioModel by lazy { viewModelProvider.get(RadioModel::class.java) }
    val mainModel: MainModel by lazy { getViewModelProvider().get(MainModel::class.java) }
    val vehicleModel: VehicleModel by lazy { getViewModelProvider().get(VehicleModel::class.java) }
    val appModel: AppViewModel by lazy { getViewModelProvider().get(AppViewModel::class.java) }

    val musicPresenter by lazy { MediaPresenter(this, "com.valdetra.media.music.MusicService") }
    val onlinePresenter by lazy { MediaPresenter(this, "com.valdetra.media.online.OnlineRadioService") }

    private val sharedPreferences by lazy {
        getSharedPreferences(NAME_SP, Context.MODE_PRIVATE)
    }
    val pipApp = MutableLiveData<AppMetaData>()


    /**
     * Uses mainModel.defNavi only when it is non-null and non-empty. For example, a value of "" or
     * null returns the fixed fallback package name.
     */
    fun getDefNavi(): String {
        return if (mainModel.defNavi.value?.isNotEmpty() == true) mainModel.defNavi.value!!

                else "com.autonavi.amapauto"
    }

    /**
     * Turns the adapter's two outcomes into one boolean: videoReady gives true and videoInvalid
     * gives false. With no callback set, both only log.
     */
    class VideoCallback(videoId: Int, var callback: ((Boolean) -> Unit)? = null) : VideoAdapter(videoId) {
        override fun videoInvalid() {
            Log.e("Home", "===>videoInvalid videoId = $videoId  id = $id")
            callback?.invoke(false)
        }

        override fun videoReady(videoFormat: Int, size: Size?) {
            Log.e("Home", "===>videoReady id = $id  videoId = $videoId  video format: $videoFormat")
            callback?.invoke(true)
        }

    }

    val mLauncherApps by lazy {
        getSystemService(LauncherApps::class.java)
    }

    /**
     * Assigned only in the init block below. It can stay a val without an initializer because
     * every constructor path sets it once.
     */
    val workHandler: Handler

    /**
     * Created lazily when onCreate registers it. On a wallpaper-change broadcast it reads the
     * current drawable on the IO dispatcher and posts it to appModel. runBlocking keeps onReceive
     * waiting until that read finishes.
     */
    private val wallpaperBroadcastReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            val wallpaperManager = getSystemService(WallpaperManager::class.java)

            init {
                workHandler.post {

                }
            }

            override fun onReceive(context: Context?, intent: Intent?) {
                if (Intent.ACTION_WALLPAPER_CHANGED == intent?.action) {
                    runBlocking {
                        withContext(Dispatchers.IO){
                            appModel.mWallPaperDrawable.postValue(wallpaperManager.drawable)
                        }
                    }
                }
            }
        }
    }

    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending run. It reads the
     * latest hideApps value when it runs, not when it was scheduled.
     */
    private val handleHideApps by lazy {
        Runnable {
            mainModel.hideApps.value?.let {
                mLauncherModel.updateHideApps(it)
            }
        }
    }

    /**
     * Stays empty until the copy thread in onCreate assigns it. Night-skin setup reads it.
     */
    var skinFilePath: String = ""

    init {
        // The thread must be started before its looper is taken. All workHandler tasks then run
        // one after another on this single thread.
        val thread = HandlerThread("app_task")
        thread.start()
        workHandler = Handler(thread.looper)
    }

    override fun onCreate() {
        super.onCreate()
        // Copy the bundled night skin into the app directory once; the base context is attached by now
        Thread {
            try {
                skinFilePath = FileUtils.makeAppDirPath(this, "test01.skin")
                if (!FileUtils.exists(skinFilePath)) {
                    FileUtils.copy(assets.open("test01.skin"), skinFilePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
        me = this
        CrashHandler(this)
        SkinCore.initialize(this).addOnSkinAttrLoadedCompletedListener(this, mLauncherModel)
        Log.e("Home", "App onCreate : -- 001")
        AutoManager.createAutoManager(this, true, true, true, true, true, false, false)
        // Sets the starting suffix only. currentNightMode stays null here, so the first
        // refreshDayNight call always applies a mode.
        tailName = if (isCurrentNightMode(applicationContext)) "_n" else ""
        RadioRes.initialize(this, workHandler)
        MusicRes.initialize(this, workHandler)

        // Saved values are posted, not set, so the observers below get them later and write back
        // the same values. defWallpaper has no write-back observer here.
        appModel.mTripAutoPager.postValue(sharedPreferences.getBoolean(AUTO_PAGER, true))
        appModel.defWallpaper.postValue(sharedPreferences.getString(DEF_WALLPAPER, "wallpaper_def"))
        appModel.mVehicleColor.postValue(sharedPreferences.getInt(DEF_VEHICLE_COLOR, Color.parseColor("#FFDEDEDE")))

        appModel.mTripAutoPager.observeForever {
            sharedPreferences.edit {
                putBoolean(AUTO_PAGER, it)
                apply()
            }
        }
        appModel.mVehicleColor.observeForever {
            sharedPreferences.edit {
                putInt(DEF_VEHICLE_COLOR, it)
                apply()
            }
        }
        // Keeps the last foreground package that is not the launcher itself.
        mainModel.topApp.observeForever {
            if (it != packageName) {
                appModel.mLastApp.postValue(it)
            }
        }
        // Debounce: each change cancels the pending run and reschedules it 300 ms later. For
        // example, three changes within 300 ms cause one updateHideApps call with the newest list.
        mainModel.hideApps.observeForever {
            workHandler.removeCallbacks(handleHideApps)
            workHandler.postDelayed(handleHideApps, 300)
        }

        musicPresenter.registerOnPlayStateChangedListener(PlayStateChangedListener())
        onlinePresenter.registerOnPlayStateChangedListener(PlayStateChangedListener(PlayStateChangedListener.online))

        registerReceiver(wallpaperBroadcastReceiver, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshDayNight(isCurrentNightMode(applicationContext))
    }

    /**
     * Does nothing when the mode has not changed. Night loads the skin at skinFilePath and uses
     * the "_n" suffix. Day clears the skin and uses no suffix. Re-posting the same non-empty
     * wallpaper name makes its observers fire again after the suffix changes.
     */
    fun refreshDayNight(isNightMode: Boolean) {
        if (currentNightMode != isNightMode) {
            currentNightMode = isNightMode
            if (isNightMode) {
                tailName = "_n"
                SkinCore.skinCore().setupNewSkin(skinFilePath)
            } else {
                tailName = ""
                SkinCore.skinCore().clear()
            }
            appModel.defWallpaper.value?.let {
                if (it.isNotEmpty()) {
                    appModel.defWallpaper.postValue(it)
                }
            }
        }
    }

    /**
     * Changes the shared DisplayMetrics on every call, so the result always has density 1,
     * scaledDensity 1.25 and densityDpi 160. At medium dpi the fields are rewritten only when they
     * differ. At any other dpi all three are overwritten.
     */
    override fun getResources(): Resources {
        val r = super.getResources()
        val dm = r.displayMetrics
        if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            if (dm.density != 1f || dm.scaledDensity != 1.25f) {
                dm.density = 1f
                dm.scaledDensity = 1.25f
                dm.densityDpi = DisplayMetrics.DENSITY_MEDIUM
            }
        } else {
            dm.density = 1f
            dm.scaledDensity = 1.25f
            dm.densityDpi = DisplayMetrics.DENSITY_MEDIUM
        }

        return r
    }

    companion object {
        const val NAME_SP = "CarLauncher"
        const val DEF_WALLPAPER = "wallpaper"
        const val AUTO_PAGER = "autoPager"
        const val DEF_VEHICLE_COLOR = "vehicle_color"
        const val SET_WALLPAPER = "set_paper"

        /**
         * Set in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var me: LauncherApplication

        /**
         * Null until the first refreshDayNight call, which makes that call's comparison always
         * differ.
         */
        var currentNightMode: Boolean? = null

        var tailName: String = ""

        var mDisplayId: Int = -1
    }
}
