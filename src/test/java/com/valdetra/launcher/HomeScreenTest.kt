/*
 * Checks the home screen's visible behaviour through the activity that TestApps starts and stops
 * around each test. The helpers read the pager and the titles of the laid-out grid, and hide
 * changes the app's hide list.
 */
package com.valdetra.launcher

import android.content.ComponentName
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.TestApps.app
import com.valdetra.launcher.TestApps.idle
import com.valdetra.launcher.TestApps.install
import com.valdetra.launcher.TestApps.newIntent
import com.valdetra.launcher.TestApps.start
import com.valdetra.launcher.TestApps.waitFor
import com.valdetra.launcher.style.HotSeatDialog
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class HomeScreenTest {

    private fun MainActivity.pager() = findViewById<ViewPager2>(R.id.viewPager)

    private fun MainActivity.apps(): List<String> {
        val list = findViewById<RecyclerView>(R.id.apps_list)
        // A RecyclerView has no children until it is laid out, so the list is measured and laid
        // out at the screen size before titles are read.
        list.measure(0, 0)
        list.layout(0, 0, 1280, 720)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.app_title).text.toString() }
    }

    /** The app's hide list changes; LauncherModel reloads 300 ms after the last change. */
    private fun hide(vararg pkgs: String) {
        MainModel().hideApps.value = pkgs.toList()
        idle(300)
    }

    @After
    fun tearDown() = TestApps.stop()

    @Test
    fun appsPageListsFilteredAppsAndOpensOne() {
        // The property hides the browser, and the voice app's title must carry the new name Max.
        ShadowSystemProperties.override("persist.syu.browser_hide", "true")
        ShadowSystemProperties.override("persist.syu.voice.newname", "Max")
        install("com.android.chrome", "com.android.chrome.Main")
        install("com.valdetra.media", "com.valdetra.media.music.MusicActivity")
        install("com.valdetra.voice", "com.valdetra.voice.VoiceLaunch")
        install("com.example.notes", "com.example.notes.Main")
        val activity = start()
        // The home intent turns to page 1, the apps page, so the grid is created.
        newIntent(Intent("com.valdetra.home"))
        // Hiding notes leaves two apps, music and voice, since the property already removed the
        // browser.
        hide("com.example.notes")
        waitFor { activity.apps().size == 2 }
        assertTrue("车助理·Max" in activity.apps())

        val list = activity.findViewById<RecyclerView>(R.id.apps_list)
        val music = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.app_title).text != "车助理·Max" }
        // Its icon is the day music icon, so the filter's icon reached the grid.
        assertEquals(R.drawable.icon_app_music, shadowOf(music.findViewById<ImageView>(R.id.app_icon).drawable).createdFromResId)
        music.performClick()
        assertEquals(ComponentName("com.valdetra.media", "com.valdetra.media.music.MusicActivity"),
            shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun pagesTurnByIntentHomeAndBack() {
        val activity = start()
        // without the sidebar the home page pads for the status bar
        assertEquals(60, (activity.findViewById<View>(R.id.vehicle_view).parent as View).paddingTop)
        val pager = activity.pager()
        // The home action turns to page 1 and the HOME category back to page 0; back on page 1
        // returns to page 0 without finishing.
        newIntent(Intent("com.valdetra.home"))
        assertEquals(1, pager.currentItem)
        newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertEquals(0, pager.currentItem)
        newIntent(Intent("com.valdetra.home"))
        activity.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(activity.isFinishing)

        // The pager's inner RecyclerView is its first child; reflection reads the touch values set
        // on it.
        val rv = pager.getChildAt(0)
        val slop = RecyclerView::class.java.getDeclaredField("mTouchSlop").apply { isAccessible = true }
        val fling = RecyclerView::class.java.getDeclaredField("mMinFlingVelocity").apply { isAccessible = true }
        assertEquals(3000, fling.get(rv))
        // A slop of at least 3 × 8 = 24 px means a drag must travel at least that far before the
        // page moves.
        assertTrue(slop.get(rv) as Int >= 3 * 8)
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-land-mdpi")
    fun sidebarSendsItsButtonsAndTogglesApps() {
        ShadowSystemProperties.override("persist.launcher.carlogo", "0")
        val activity = start()
        val pager = activity.pager()
        val click = { id: Int -> activity.findViewById<View>(id).performClick(); idle() }
        click(R.id.iv_navi)
        click(R.id.iv_eq)
        // AutoManager records what it is sent; the last two entries must be the navi request and a
        // click with code 545.
        assertEquals(listOf("navi", "click 545"), AutoManager.requestInstance().events.takeLast(2))
        click(R.id.iv_app)
        assertEquals(1, pager.currentItem)
        // iv_app toggles between the apps page and home, and after the second tap its icon is
        // btn_fy.
        click(R.id.iv_app)
        assertEquals(0, pager.currentItem)
        assertEquals(R.drawable.btn_fy, shadowOf(activity.findViewById<ImageView>(R.id.iv_app).drawable).createdFromResId)
        // padding for the status bar: the sidebar host has it, the home page not
        assertEquals(60, activity.supportFragmentManager.findFragmentById(R.id.host_fragment)!!.requireView().paddingTop)
        assertEquals(24, (activity.findViewById<View>(R.id.vehicle_view).parent as View).paddingTop)

        val add = activity.findViewById<View>(R.id.iv_add)
        // Taken before the click: the dialog sits at the button's right edge and vertical middle,
        // e.g. a button at (0, 300), 80 wide and 60 high, gives x 80 and y 330.
        val at = IntArray(2).also { add.getLocationOnScreen(it) }
        click(R.id.iv_add)
        val dialog = activity.supportFragmentManager.findFragmentByTag("Hotseat") as HotSeatDialog
        val window = dialog.requireDialog().window!!.attributes
        assertEquals(at[0] + add.width, window.x)
        assertEquals(at[1] + add.height / 2, window.y)
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-land-mdpi")
    fun vehicleRunsOnlyWhileHomeIsSettled() {
        val activity = start()
        app.appModel.mVehicleColor.value = 0xFF112233.toInt()
        val vehicle = activity.findViewById<ImageView>(R.id.vehicle_view)
        // The vehicle image is tinted with the model's colour through a PorterDuff filter.
        assertEquals(0xFF112233.toInt(), (vehicle.colorFilter as PorterDuffColorFilter).color)
        val pager = activity.pager()
        // Dragging 200 px off the home page hides the vehicle; dragging back and settling for a
        // second shows it again.
        pager.beginFakeDrag()
        pager.fakeDragBy(-200f)
        idle()
        assertEquals(View.INVISIBLE, vehicle.visibility)
        pager.fakeDragBy(200f)
        pager.endFakeDrag()
        idle(1000)
        assertEquals(View.VISIBLE, vehicle.visibility)
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-land-mdpi")
    fun hotSeatMarksAndTogglesCommonApps() {
        install("com.example.notes", "com.example.notes.Main")
        val activity = start()
        // An empty hide list leaves notes as the only installed app.
        hide()
        activity.findViewById<View>(R.id.iv_add).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("Hotseat") as HotSeatDialog
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.apps_list)
        // Lays the list out on every call, since a redraw rebinds the views only on the next
        // layout.
        val item = { list.measure(0, 0); list.layout(0, 0, 600, 600); list.getChildAt(0) }
        waitFor { list.adapter!!.itemCount == 1 }
        val notes = ComponentName("com.example.notes", "com.example.notes.Main")
        // The first tap adds notes to the common apps and shows its mark, and the second tap
        // removes it.
        item().performClick()
        assertEquals(listOf(notes), Settings(app).getCommonApps())
        assertEquals(View.VISIBLE, item().findViewById<View>(R.id.app_mark).visibility)
        item().performClick()
        assertEquals(emptyList<ComponentName>(), Settings(app).getCommonApps())
    }
}
