// Stand-in for the maker's utility library (com.valdetra.utils): drawable to bitmap, rounded corners.
package com.valdetra.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

object BitmapUtils {
    fun drawable2Bitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /** The source scaled to width x height with its corners rounded by radius; recycleSource frees the source. */
    fun filletBitmap(source: Bitmap, width: Float, height: Float, radius: Float, recycleSource: Boolean = false): Bitmap {
        val out = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply { setScale(width / source.width, height / source.height) })
        Canvas(out).drawRoundRect(RectF(0f, 0f, width, height), radius, radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        if (recycleSource && source != out) source.recycle()
        return out
    }
}
