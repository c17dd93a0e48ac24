/*
 * Shows a variant host with the same home and apps pages plus a button row. The buttons open
 * navigation, send a control click, open a hotseat dialog anchored next to the add button, and
 * toggle to the apps page while remembering the page that was left. A page-change callback hides
 * the home page's vehicle image whenever the pager is not resting on page 0. Back presses return
 * to the default page, animating only when MainActivity reports that the host is on top.
 */
package com.valdetra.launcher.style

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.launcher.base.FragmentPagerAdapter
import com.valdetra.manger.AutoManager
import com.valdetra.utils.Utils
import syu.base.BaseFragment
import syu.reflex.ReflexField

class StyleHost1600 : BaseFragment(R.layout.auto_style_host), View.OnClickListener, IGoApps {

    private var defScreen = 0
    private var viewPage: ViewPager2? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This condition is the opposite of StyleHome02's, so the status-bar padding lands on
        // exactly one of the two views.
        if (resources.getBoolean(R.bool.host_has_sidebar)) {
            view.setPadding(
                view.paddingLeft,
                Utils.getPropForInt("sys.lsec.status_bar_height", 60),
                view.paddingRight,
                view.paddingBottom
            )
        }

        viewPage = view.findViewById(R.id.viewPager)
        // Unlike StyleHost, mFragments is already filled at construction, so the adapter always
        // sees both pages.
        viewPage?.adapter = FragmentPagerAdapter(mFragments, requireActivity())
        viewPage?.setCurrentItem(defScreen, false)
        if (viewPage != null && resources.getBoolean(R.bool.viewpager_sensitivity_fix)) {
            val recyclerView = ReflexField<RecyclerView>(
                ViewPager2::class.java,
                "mRecyclerView"
            ).getFieldValue(viewPage)
            val touchSlop = ReflexField<Int>(
                RecyclerView::class.java,
                "mTouchSlop"
            )
            // The slop is tripled (30 becomes 90, and 30 is used if the read returns null), and
            // the minimum fling velocity is forced to 3000.
            touchSlop.setField(recyclerView, ((touchSlop.getFieldValue(recyclerView) ?: 30) * 3))
            // fling
            val minFlingVelocity =
                ReflexField<Int>(RecyclerView::class.java, "mMinFlingVelocity")
            minFlingVelocity.setField(
                recyclerView,
                3000
            )
        }

        viewPage?.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback(){
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // position is the leftmost visible page. Swiping from 0 toward 1 reports position
                // 0 with an offset above 0, which hides the vehicle; it shows again only once the
                // pager settles at 0 with offset 0f.
                if (mFragments[position] is StyleHome02){
                    val home = mFragments[position] as StyleHome02
                   home.enableVehicle(position == 0 && positionOffset == 0f)
                }
            }
        })

        view.findViewById<View>(R.id.iv_navi).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_eq).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_add).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_app).setOnClickListener(this)
        // Only the exact property value "0" swaps the app button's image.
        if (Utils.getPropForString("persist.launcher.carlogo", "") == "0"){
            view.findViewById<ImageView>(R.id.iv_app).setImageResource(R.drawable.btn_fy)
        }
    }

    override fun onBackPressed(): Boolean {
        if (viewPage?.currentItem != defScreen) {
            // The pager animates only when the activity is a MainActivity whose isHostTop is true;
            // otherwise it jumps.
            viewPage?.setCurrentItem(defScreen, (activity as? MainActivity)?.isHostTop ?: false)
        }
        return true
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_navi -> {
                AutoManager.requestInstance().mainController.navi()
            }
            R.id.iv_eq -> {
                AutoManager.requestInstance().mainController.sendOnClick(545)
            }
            R.id.iv_add -> {
                // The dialog is anchored at the button's right edge, halfway down. For example, a
                // button at (20, 300) of size 80x60 gives (100, 330).
                val loc = IntArray(2)
                v.getLocationOnScreen(loc)
                HotSeatDialog(
                    loc[0] + v.width,
                    loc[1] + v.height / 2
                ).show(requireActivity().supportFragmentManager, "Hotseat")
            }
            R.id.iv_app -> {
                // On the apps page, the pager goes back to the remembered page, or to defScreen if
                // none was remembered, and then forgets it. On any other page, it remembers the
                // current page and jumps to the apps page.
                if (viewPage?.currentItem == 1) {
                    viewPage?.setCurrentItem(if (tmpScreen < 0) defScreen else tmpScreen, false)
                    tmpScreen = -1
                } else {
                    tmpScreen = viewPage?.currentItem?: -1
                    viewPage?.setCurrentItem(1, false)
                }
            }
        }
    }

    /**
     * -1 means no page is remembered.
     */
    private var tmpScreen = -1

    override fun gotoApps() {
        if (viewPage?.currentItem != 1) {
            viewPage?.setCurrentItem( 1, false)
        }
    }

    /**
     * The order sets index 0 as home and index 1 as apps, which the scroll callback, gotoApps and
     * the iv_app toggle all rely on.
     */
    private var mFragments: List<Fragment> = mutableListOf(
        StyleHome(),
        StyleApps()
    )
}
