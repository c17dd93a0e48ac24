/*
 * One adapter setup serves several screens: the apps page launches the tapped app, while attach
 * lets others, such as the hot seat, supply their own mark and tap rules. attach builds a grid as
 * wide as the model's column count, observes the model's list for the owner's view lifetime, and
 * replaces the adapter's list on each change, which redraws every item.
 */
package com.valdetra.launcher.style

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.apps.AppMetaData
import syu.base.BaseFragment

/** The apps page: LauncherModel's apps in a grid; a tap opens one. */
class StyleApps : BaseFragment(R.layout.auto_style_apps) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppsAdapter.attach(view, this) { it.launch(requireContext()) }
    }
}

/** The apps as icon and title, each marked one with the mark. */
class AppsAdapter(
    private val marked: (AppMetaData) -> Boolean,
    private val onClick: AppsAdapter.(AppMetaData) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every new list redraws every item; there is no diffing, so no item animations run.
     */
    var apps: List<AppMetaData> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = apps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.auto_style_app_item, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val app = apps[position]
        holder.itemView.findViewById<ImageView>(R.id.app_icon).setImageDrawable(app.icon)
        holder.itemView.findViewById<TextView>(R.id.app_title).text = app.title
        // marked runs on each bind, so a caller whose rule changes must redraw, as the hot seat
        // does.
        holder.itemView.findViewById<View>(R.id.app_mark).visibility = if (marked(app)) View.VISIBLE else View.GONE
        // onClick gets the adapter as its receiver, so a handler can call notifyDataSetChanged on
        // it directly.
        holder.itemView.setOnClickListener { onClick(app) }
    }

    companion object {
        /** Fills the apps_list of view with LauncherModel's apps while the owner's view lives. */
        fun attach(
            view: View, owner: Fragment,
            marked: (AppMetaData) -> Boolean = { false }, onClick: AppsAdapter.(AppMetaData) -> Unit
        ) {
            val model = LauncherApplication.me.mLauncherModel
            val adapter = AppsAdapter(marked, onClick)
            view.findViewById<RecyclerView>(R.id.apps_list).apply {
                layoutManager = GridLayoutManager(context, model.columnCount)
                this.adapter = adapter
            }
            // Observing through viewLifecycleOwner ends with the view. A list already loaded is
            // delivered at once, so a reopened page fills without a reload.
            model.apps.observe(owner.viewLifecycleOwner) { adapter.apps = it }
        }
    }
}
