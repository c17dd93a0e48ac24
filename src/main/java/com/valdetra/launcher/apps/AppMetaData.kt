/*
 * Holds one launcher activity with the title and icon the filter settled on.
 */
package com.valdetra.launcher.apps

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable

/** One launchable app as the pages show it. */
data class AppMetaData(val componentName: ComponentName, val title: String, val icon: Drawable?) {
    val packageName: String get() = componentName.packageName

    fun launch(context: Context) {
        // NEW_TASK lets a non-activity context, such as the model's, start the activity. The
        // explicit component means no chooser is shown.
        context.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(componentName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
