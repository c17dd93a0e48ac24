/*
 * Hosts a two-page ViewPager2 with the home page at index 0 and the apps page at index 1. When a
 * resource flag is set, it reaches into the pager's private RecyclerView fields through reflection
 * to make swipes less sensitive. Whenever the launcher's app list changes, it publishes the
 * embedded app as the pip app. The embedded package is read from the "AppCard" preferences, with a
 * system property as the fallback. Back presses return to the default page and are always reported
 * as handled.
 */
package com.valdetra.launcher.style

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.AppViewModel
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.base.FragmentPagerAdapter
import com.valdetra.utils.Utils
import syu.base.BaseFragment
import syu.reflex.ReflexField

class StyleHost : BaseFragment(R.layout.auto_style_host), IGoApps {

    private var defScreen = 0
    private var viewPage: ViewPager2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The list must be filled before onViewCreated builds the adapter, and this order fixes
        // index 1 as the apps page that gotoApps relies on.
        mFragments.add(StyleHome())
        mFragments.add(StyleApps())
        super.onCreate(savedInstanceState)
    }

    /**
     * Property initializers run at construction, so the list already exists when onCreate adds to
     * it, even though it is declared below onCreate.
     */
    private var mFragments: MutableList<Fragment> = mutableListOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPage = view.findViewById(R.id.viewPager)
        viewPage?.adapter = FragmentPagerAdapter(mFragments, requireActivity())

        // The touch slop is tripled; for example, a stored slop of 30 becomes 90, and 30 is also
        // used when the read returns null. The minimum fling velocity is forced to 3000.
        if (viewPage != null && resources.getBoolean(R.bool.viewpager_sensitivity_fix)) {
            val recyclerView = ReflexField<RecyclerView>(
                ViewPager2::class.java,
                "mRecyclerView"
            ).getFieldValue(viewPage)
            val touchSlop = ReflexField<Int>(
                RecyclerView::class.java,
                "mTouchSlop"
            )
            touchSlop.setField(recyclerView, ((touchSlop.getFieldValue(recyclerView) ?: 30) * 3))
            // fling
            val minFlingVelocity =
                ReflexField<Int>(RecyclerView::class.java, "mMinFlingVelocity")
            minFlingVelocity.setField(
                recyclerView,
                3000
            )
        }

        // defScreen is never reassigned here, so the pager always opens on page 0 without
        // animation.
        viewPage?.setCurrentItem(defScreen, false)

        // The embedded app is the one that the pip card shows.
        LauncherApplication.me.mLauncherModel.apps.observe(viewLifecycleOwner) { apps ->
            apps.firstOrNull { it.packageName == embeddedApp }?.let { LauncherApplication.me.pipApp.value = it }
        }

        Log.e("Home", "->> onViewCreated $this")
    }

    override fun onResume() {
        Log.e("Home", "->> onResume $this")
        super.onResume()
    }

    override fun onBackPressed(): Boolean {
        // Back never leaves this host: on the default page nothing happens, and the method still
        // returns true.
        if (viewPage?.currentItem != defScreen) {
            viewPage?.setCurrentItem(defScreen, true)
        }
        return true
    }

    override fun onDestroy() {
        Log.e("Home", "->> onDestroy $this")
        // The adapter is detached before the list is cleared, so the pager no longer holds the
        // fragment list.
        viewPage?.adapter = null
        mFragments.clear()
        super.onDestroy()
    }

    fun gotoDefScreen() {
        viewPage?.setCurrentItem(defScreen, false)
    }

    override fun gotoApps() {
        if (viewPage?.currentItem != 1) {
            viewPage?.setCurrentItem(1, false)
        }
    }

    private val appModel: AppViewModel by lazy {
        AppViewModel()
    }

    val sharedPreferences: SharedPreferences by lazy {
        requireContext().getSharedPreferences("AppCard", Context.MODE_PRIVATE)
    }

    /**
     * The value is reread on every access. A stored "embedded_app" preference wins; otherwise the
     * persist property is used, and otherwise the hard-coded package name.
     */
    val embeddedApp: String?
        get() = sharedPreferences.getString(
            "embedded_app",
            Utils.getPropForString("persist.launcher.embedded_pkg", "com.autonavi.amapauto")
        )

}
