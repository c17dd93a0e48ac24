/*
 * A single instance, made by initialize, renders the rounded artwork once on the given handler's
 * thread, then stores it on the main thread and hands it to every registered callback. Callbacks
 * added later get the stored bitmap at once, so it does not matter whether registration or
 * rendering finishes first.
 */
package com.valdetra.launcher.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.utils.BitmapUtils

/** The bluetooth music artwork, prepared on the work handler and handed to each card that shows it. */
class MusicRes private constructor(context: Context, handler: Handler) {
    private val main = Handler(Looper.getMainLooper())
    private val handlers = mutableSetOf<LauncherApplication.UpdateIcon>()
    private var icon: Bitmap? = null

    init {
        handler.post {
            val res = context.resources
            val size = res.getDimension(R.dimen.style_media_widget_icon_size)
            val bitmap = BitmapUtils.filletBitmap(
                BitmapUtils.drawable2Bitmap(context.getDrawable(R.drawable.music_icon_00)!!),
                size, size, res.getDimension(R.dimen.auto_style_host_card_radius)
            )
            main.post {
                icon = bitmap
                handlers.forEach { it.onUpdate(bitmap) }
            }
        }
    }

    fun addUpdateBtAvIconHandler(handler: LauncherApplication.UpdateIcon) {
        handlers += handler
        // Before rendering finishes, icon is null and the callback waits for the main-thread post
        // instead.
        icon?.let { handler.onUpdate(it) }
    }

    fun removeUpdateBtAvIconHandler(handler: LauncherApplication.UpdateIcon) {
        handlers -= handler
    }

    companion object {
        private var res: MusicRes? = null

        fun initialize(context: Context, handler: Handler) {
            res = MusicRes(context, handler)
        }

        /**
         * Throws if initialize has not run.
         */
        fun require(): MusicRes = res!!
    }
}
