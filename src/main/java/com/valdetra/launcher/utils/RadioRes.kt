/*
 * Holds the band names read at initialize and formats frequencies; before initialize every band
 * name is empty.
 */
package com.valdetra.launcher.utils

import android.content.Context
import android.os.Handler
import com.valdetra.launcher.R

/** What the radio cards show beside RadioModel: the band's name and the frequency in its unit. */
object RadioRes {
    private var bands = emptyArray<String>()

    fun initialize(context: Context, handler: Handler) {
        bands = context.resources.getStringArray(R.array.radio_bands)
    }

    /**
     * An out-of-range band, such as -1, gives an empty name instead of throwing.
     */
    fun bandName(band: Int): String = bands.getOrElse(band) { "" }

    /** FM comes in 10 kHz steps and shows MHz (8750 is "87.50 MHz"), AM shows kHz. */
    fun freqText(band: Int, freq: Int): String =
        if (band == 0) "%d.%02d MHz".format(freq / 100, freq % 100) else "$freq kHz"
}
