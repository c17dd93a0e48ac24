/*
 * Holds shared launcher state as LiveData with starting values, so an observer such as
 * MainActivity receives the current value once it subscribes; only the wallpaper drawable starts
 * with no value and sends nothing until set.
 */
package com.valdetra.launcher

import android.graphics.Color
import android.graphics.drawable.Drawable

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class AppViewModel : ViewModel(){
    val mLastApp = MutableLiveData<String>().apply { value = "" }
    val mTripAutoPager = MutableLiveData<Boolean>().apply { value = true }
    val defWallpaper = MutableLiveData<String>().apply { value = "wallpaper_def" }
    val mVehicleColor = MutableLiveData<Int>().apply { value = Color.parseColor("#FFDEDEDE") }

    val isDvrActive = MutableLiveData<Boolean>().apply { value = false }
    val is360Active = MutableLiveData<Boolean>().apply { value = false }

    val mWallPaperDrawable = MutableLiveData<Drawable>()
}
