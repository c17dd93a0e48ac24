/*
 * Shows the host's home page: a vehicle image tinted with the app-wide vehicle colour, a long
 * press that opens the wallpaper activity, and a top padding taken from a system property when the
 * host has no sidebar. The host pager calls enableVehicle to show or hide the image, and that call
 * does nothing until onViewCreated has found the view.
 */
package com.valdetra.launcher.style

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.Utils
import syu.base.BaseFragment

/** The host's home page. */
typealias StyleHome = StyleHome02

class StyleHome02 : BaseFragment(R.layout.auto_style_host_home_sub) {

    private var vehicleView: ImageView? = null

    val mainModel: MainModel by lazy {
        LauncherApplication.me
            .getViewModelProvider()
            .get(MainModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vehicleView = view.findViewById(R.id.vehicle_view)
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed, and
        // each new colour value replaces the previous filter.
        LauncherApplication.me.appModel.mVehicleColor.observe(viewLifecycleOwner) { vehicleView?.setColorFilter(it) }

        if (!resources.getBoolean(R.bool.host_has_sidebar)) {
            view.setPadding(
                view.paddingLeft,
                Utils.getPropForInt("sys.lsec.status_bar_height", 60),
                view.paddingRight,
                view.paddingBottom
            )
        }

        view.setOnLongClickListener {
            val activity = requireActivity()
            if (activity is MainActivity) {
                activity.startWallpaperActivity()
            }
            // Returning true consumes the long press even when the activity is not a MainActivity.
            true
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /** The vehicle view runs only while enabled. */
    fun enableVehicle(enable: Boolean) {
        // INVISIBLE keeps the image's layout space, so hiding it does not shift the page.
        vehicleView?.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }
}
