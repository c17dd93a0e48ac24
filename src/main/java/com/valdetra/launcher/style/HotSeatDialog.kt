/*
 * Lists the same apps as the apps page, at screen coordinates given to the constructor. A tap
 * toggles an app in the stored common list and redraws the marks.
 */
package com.valdetra.launcher.style

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.DialogFragment
import com.valdetra.launcher.R
import com.valdetra.launcher.Settings

/**
 * The hot seat, shown with its top left at (x, y) on screen: the apps, the common ones marked; a tap
 * adds an app to the common apps or takes it out.
 */
class HotSeatDialog(private val x: Int, private val y: Int) : DialogFragment(R.layout.auto_style_apps) {

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val settings = Settings(requireContext())
        val common = settings.getCommonApps()
        AppsAdapter.attach(view, this, { it.componentName in common }) { app ->
            if (!common.remove(app.componentName)) {
                common.add(app.componentName)
            }
            settings.setCommonApps(common)
            notifyDataSetChanged()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.TOP or Gravity.START)
            // Reassigning attributes applies them; with top-start gravity, x and y are offsets
            // from the screen's top left.
            attributes = attributes.also {
                it.x = x
                it.y = y
            }
        }
    }
}
