/*
 * Shows the current media session as a dashboard card. Taps on the previous, play/pause and next
 * buttons send media key codes through AutoManager, and a tap on the icon opens the active media
 * app. Each MediaManager LiveData (tags, app, display, play time, icon) is observed with
 * viewLifecycleOwner, so updates stop when the view is destroyed. Icon bitmaps are rounded on the
 * IO dispatcher and then set on Main. The mediaApp field links the app observer to the icon click
 * handler, so a tap before the first emission takes the fallback intent.
 */
package com.valdetra.launcher.style.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valdetra.launcher.R
import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.style.CardFragment
import com.valdetra.manger.AutoManager
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import syu.utils.MediaManager as FocusMediaManager

class StyleMediaWidget : CardFragment(R.layout.auto_style_host_third) {

    /**
     * Holds the last app emitted by MediaManager.mMediaApp and stays null until the first
     * emission. While it is null or invalid, icon taps go to the fallback intent.
     */
    private var mediaApp: MediaApp? = null

    private val mListener = object {}
    /**
     * Lazy, so requireContext runs only on first access. That access must happen while the
     * fragment is attached, or requireContext throws IllegalStateException.
     */
    private val mediaFocusManager: FocusMediaManager by lazy {
        FocusMediaManager.createManager(
            requireContext(),
            "Media"
        )
    }
    /**
     * These views are cached here once and read by the play-time observer through safe calls.
     */
    private var progressBar: ProgressBar? = null
    private var playTimeTv: TextView? = null
    private var totalTimeTv: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.media_progress)
        playTimeTv = view.findViewById(R.id.media_play_time)
        totalTimeTv = view.findViewById(R.id.media_play_remine)
        // Disabled so the bar only shows the playback position and ignores touch.
        progressBar?.isEnabled = false
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            // All three buttons pass the same first two arguments and differ only in the key code.
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_NEXT);
        }
        view.findViewById<ImageView>(R.id.media_icon).setOnClickListener {
            // A local copy lets the mutable property be smart-cast after the validity check.
            val mediaApp = mediaApp
            if (mediaApp?.isValid() == true) {
                ActivityUtils.startActivitySafely(requireContext(), mediaApp.packageName)
            } else {
                // Fallback path with an explicit package. If no activity matches, startActivity
                // throws ActivityNotFoundException.
                val intent = Intent("com.valdetra.music")
                intent.setPackage("com.valdetra.media")
                startActivity(intent)
            }
        }
        MediaManager.mId3.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.style_media_title).apply {
                // A null tag object or a null field both show "--".
                this.text = it?.title ?: "--"
            }
            view.findViewById<TextView>(R.id.style_media_info).apply {
                this.text = it?.artist ?: "--"
            }
        }
        MediaManager.mMediaApp.observe(viewLifecycleOwner) {
            // The app title and icon become visible on the first emission, and nothing here hides
            // them again.
            this.mediaApp = it
            view.findViewById<TextView>(R.id.style_media_app_title).apply {
                this.visibility = View.VISIBLE
                this.text = it.appTitle
            }
            view.findViewById<ImageView>(R.id.style_media_app_icon).apply {
                this.visibility = View.VISIBLE
                this.setImageDrawable(it.appIcon)
            }
        }


        MediaManager.mDisplayId.observe(viewLifecycleOwner) {
            // Only 0 and 1 are mapped. Any other value leaves the previous label unchanged.
            if (it == 0) {
                view.findViewById<TextView>(R.id.style_media_display_id).apply {
                    this.text = "A"
                }
            } else if (it == 1) {
                view.findViewById<TextView>(R.id.style_media_display_id).apply {
                    this.text = "B"
                }
            }
        }

        MediaManager.mPlayTime.observe(viewLifecycleOwner) {
            // When the play time is invalid, the bar and both time labels are hidden instead of
            // updated.
            if (it.isValid()) {
                progressBar?.visibility = View.VISIBLE
                progressBar?.max = it.duration.toInt()
                progressBar?.progress = it.currentTimeMs.toInt()


                playTimeTv?.visibility = View.VISIBLE
                totalTimeTv?.visibility = View.VISIBLE
                // Milliseconds become whole seconds. For example, 125000 ms gives 125 s, shown as
                // "02:05". Minutes are not split into hours, so 3725 s shows as "62:05".
                val playTime = it.currentTimeMs / 1000
                val totalTime = it.duration / 1000
                playTimeTv?.setText(String.format("%02d:%02d",playTime / 60, playTime % 60))
                totalTimeTv?.setText(String.format("%02d:%02d", totalTime / 60, totalTime % 60))
            } else {
                progressBar?.visibility = View.GONE
                playTimeTv?.visibility = View.GONE
                totalTimeTv?.visibility = View.GONE
            }
        }

        MediaManager.mIcon.observe(viewLifecycleOwner) {
            if (it != null) {
                // Decoding and rounding run on IO. The result is posted back to Main because views
                // must only be touched on the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        var drawableBitmap = BitmapUtils.drawable2Bitmap(it)
                        val width = resources.getDimension(R.dimen.style_media_widget_icon_size)
                        val height = resources.getDimension(R.dimen.style_media_widget_icon_size)
                        val radius = resources.getDimension(R.dimen.auto_style_host_card_radius)
                        // The copy is created with mutable set to true, so filletBitmap works on a
                        // separate, mutable bitmap.
                        val tmpDrawableBitmap = drawableBitmap.copy(drawableBitmap.config, true)
                        Log.e("StyleMediaWidget","width: ${drawableBitmap.width}, height: ${drawableBitmap.height}")
                        drawableBitmap = BitmapUtils.filletBitmap(tmpDrawableBitmap, width, height, radius, false)
                        CoroutineScope(Dispatchers.Main).launch {
                            view.findViewById<ImageView>(R.id.style_media_app_icon)?.apply {
                                this.scaleType = ImageView.ScaleType.FIT_CENTER
                                this.setImageDrawable(BitmapDrawable(drawableBitmap))
                            }
                        }
                    }catch (e: Exception){
                        Log.e("StyleMediaWidget","bitmap 加载失败")
                    }
                }
            }
            // With no icon, a bundled drawable is looked up by name. An id of 0 means it was not
            // found, and the icon is left unchanged. Unlike the non-null path, this branch runs on
            // the calling thread.
            if (it == null) {
                val id =
                    resources.getIdentifier("music_icon_00", "drawable", requireContext().packageName)
                if (id > 0) {
                    val drawable = resources.getDrawable(id, null)
                    var drawableBitmap = BitmapUtils.drawable2Bitmap(drawable)
                    val width = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val height = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val radius = resources.getDimension(R.dimen.auto_style_host_card_radius)
                    drawableBitmap =
                        BitmapUtils.filletBitmap(Bitmap.createBitmap(drawableBitmap), width, height, radius)
                    CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<ImageView>(R.id.style_media_app_icon)?.apply {
                            this.scaleType = ImageView.ScaleType.FIT_CENTER
                            this.setImageDrawable(BitmapDrawable(drawableBitmap))
                        }
                    }

                }
            }
        }
    }

    /**
     * Constant id returned to CardFragment for this card.
     */
    override fun getBindId(): Int {
        return 10
    }

    companion object {
        /**
         * A single shared instance, created on first access to the companion object.
         */
        val me = StyleMediaWidget()
    }
}
