// Stand-in for the media app's service client (com.valdetra.media.service): no media app runs here, so
// what its service reports comes in through update(), and each change reaches the registered listeners.
package com.valdetra.media.service

import android.content.Context

class MediaPresenter(context: Context, val serviceClassName: String) {

    interface OnPlayStateChangedListener {
        fun onPlayStateChanged(presenter: MediaPresenter)
    }

    private val listeners = mutableListOf<OnPlayStateChangedListener>()
    var title: String? = null
        private set
    var artist: String? = null
        private set
    var isPlaying = false
        private set

    fun registerOnPlayStateChangedListener(listener: OnPlayStateChangedListener) {
        listeners += listener
    }

    /** The service's now playing and play state. */
    fun update(title: String?, artist: String?, playing: Boolean) {
        this.title = title
        this.artist = artist
        isPlaying = playing
        listeners.forEach { it.onPlayStateChanged(this) }
    }
}
