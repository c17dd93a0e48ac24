// Stand-in for the maker's base library (syu.utils): audio focus requests through the AudioManager.
package syu.utils

import android.content.Context
import android.media.AudioManager

class MediaManager private constructor(context: Context, val tag: String) {
    private val audioManager = context.getSystemService(AudioManager::class.java)

    fun requestAudioFocus(stream: Int, gain: Int, listener: AudioManager.OnAudioFocusChangeListener): Int =
        audioManager.requestAudioFocus(listener, stream, gain)

    companion object {
        fun createManager(context: Context, tag: String) = MediaManager(context.applicationContext, tag)
    }
}
