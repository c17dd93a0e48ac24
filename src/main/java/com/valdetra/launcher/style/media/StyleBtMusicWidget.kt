/*
 * Rebuilds the bluetooth card whenever any of three LiveData changes; the play button is always
 * shown as not playing.
 */
package com.valdetra.launcher.style.media

import androidx.lifecycle.Observer
import com.valdetra.launcher.R
import com.valdetra.launcher.style.media.content.NowPlayingCard

/** The narrow card of bluetooth music (app id 3), shown while the pip card shows. */
class StyleBtMusicWidget : NowPlayingCard(3) {
    override fun bind() {
        // One observer is shared by all three sources, and it reads their current values rather
        // than the value that fired.
        val update = Observer<Any?> {
            val title = if (bluetoothModel.isAd2dpConnecting()) bluetoothModel.title.value
            else getString(R.string.bluetooth_disconnection)
            show(title, bluetoothModel.artist.value, false)
        }
        bluetoothModel.isA2dpConnected().observe(viewLifecycleOwner, update)
        bluetoothModel.title.observe(viewLifecycleOwner, update)
        bluetoothModel.artist.observe(viewLifecycleOwner, update)
    }
}
