package com.valdetra.launcher.style

import android.os.Bundle
import android.view.View
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.Utils
import syu.base.BaseApp
import syu.base.BaseFragment

class StyleHome02 : BaseFragment(R.layout.auto_style_host_home_sub) {

    val mainModel: MainModel by lazy {
        (LauncherApplication.getMe() as BaseApp)
            .getViewModelProvider()
            .get(MainModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding is applied only on layouts without a sidebar. It is taken from the
        // status-bar-height system property, falling back to 60 when the property is not set.
        if (!resources.getBoolean(R.bool.host_has_sidebar)) {
            view.setPadding(
                view.paddingLeft,
                Utils.getPropForInt("sys.lsec.status_bar_height", 60),
                view.paddingRight,
                view.paddingBottom
            )
        }

        // Returning true consumes the long press even when the host is not a MainActivity and no
        // wallpaper picker opens.
        view.setOnLongClickListener {
            val activity = requireActivity()
            if (activity is MainActivity) {
                activity.startWallpaperActivity()
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
    }

    fun enableVehicle(enable: Boolean) {
    }
}
