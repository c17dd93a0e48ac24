/*
 * Builds a row of equal-width tiles, one per name in the wallpapers array. A tap stores the name,
 * pushes it to the app model and finishes with RESULT_OK.
 */
package com.valdetra.launcher

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit

/** Picks one of the bundled wallpapers for the home screen; the app keeps it and shows it. */
class WallpaperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        for (name in resources.getStringArray(R.array.wallpapers)) {
            list.addView(ImageView(this).apply {
                // The drawable is looked up by name plus the current tailName, so the day or night
                // variant shows. A name with no drawable gives id 0 and an empty tile.
                setImageResource(resources.getIdentifier(name + LauncherApplication.tailName, "drawable", packageName))
                scaleType = ImageView.ScaleType.CENTER_CROP
                setPadding(8, 8, 8, 8)
                setOnClickListener { pick(name) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        setContentView(list)
    }

    private fun pick(name: String) {
        getSharedPreferences(LauncherApplication.NAME_SP, MODE_PRIVATE).edit {
            putString(LauncherApplication.DEF_WALLPAPER, name)
        }
        // Saved to preferences first so the choice survives a restart, then set on the model so
        // the screen changes now.
        LauncherApplication.me.appModel.defWallpaper.value = name
        setResult(RESULT_OK)
        finish()
    }
}
