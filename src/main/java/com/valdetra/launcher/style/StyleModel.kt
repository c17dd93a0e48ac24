/*
 * Holds UI state shared by the style screens; it starts as false.
 */
package com.valdetra.launcher.style

import androidx.lifecycle.MutableLiveData

object StyleModel {
    /** True while the media card is collapsed and the pip card shows beside it. */
    val pipWindowShowing = MutableLiveData(false)
}
