/*
 * Builds the launcher's home screen under Robolectric with native graphics and lets it settle. It
 * then walks the view tree depth first to print every shown view, and renders the decor view into
 * a PNG. The screen comes from the @Config qualifiers unless a system property replaces them
 * before the activity is built.
 */
package com.valdetra.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start as the host does it: boots LauncherApplication, launches MainActivity with the HOME intent,
 * prints the visible views (ids and texts) and saves the screen as target/launch.png. Left out of the
 * test run; `mvn test -Dtest=LaunchApp` runs it, `-Dqualifiers=w1600dp-h720dp-land-mdpi` picks the
 * sidebar screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LaunchApp {

    @Test
    fun launch() {
        // Qualifiers must be set before buildActivity so that resources resolve for the chosen
        // screen; with no property the @Config value stays.
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val activity = Robolectric.buildActivity(
            MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        ).setup().get()
        // Advances the main looper clock by two seconds and runs what falls due, so work the app
        // posts with a delay is done before printing and drawing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val root = activity.window.decorView
        print(root, "")
        // setup has laid out the decor view, so its size is the screen in pixels, 1280x720 at
        // mdpi, and the bitmap matches it one to one.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect; the relative path is resolved
        // against the working directory.
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/launch.png (${root.width}x${root.height})")
    }

    private fun print(view: View, indent: String) {
        // A view that is not shown returns before its children are visited, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        // Only ids with a non-zero top byte come from resources and have an entry name; ids from
        // View.generateViewId stay below that range and print as blank.
        val id = if (view.id != View.NO_ID && view.id ushr 24 != 0) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName} $id$text")
        // Each level adds two spaces, so the output reads as an outline of the hierarchy.
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
