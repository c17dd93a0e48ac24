/*
 * Recomputes the card from the radio model's band, frequency and play state whenever any of the
 * three changes.
 */
package com.valdetra.launcher.style.media.content

import androidx.lifecycle.Observer
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.utils.RadioRes

/** The radio's card (app id 1): the frequency, the band and whether it plays. */
open class RadioContent : NowPlayingCard(1) {
    override fun bind() {
        val radio = LauncherApplication.me.radioModel
        val update = Observer<Any?> {
            // Missing values read as band 0 and frequency 0, so before the model reports anything
            // the card shows 0.00 MHz under band 0's name.
            val band = radio.band.value ?: 0
            show(RadioRes.freqText(band, radio.freq.value ?: 0), RadioRes.bandName(band), radio.isPlaying.value == true)
        }
        radio.band.observe(viewLifecycleOwner, update)
        radio.freq.observe(viewLifecycleOwner, update)
        radio.isPlaying.observe(viewLifecycleOwner, update)
    }
}
