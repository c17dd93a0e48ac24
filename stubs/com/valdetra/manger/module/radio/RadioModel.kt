// Stand-in for the car platform's radio module (com.valdetra.manger): the tuner's state.
package com.valdetra.manger.module.radio

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class RadioModel : ViewModel() {
    /** 0 FM, 1 AM. */
    val band = MutableLiveData(0)
    /** FM in 10 kHz steps (8750 = 87.50 MHz), AM in kHz. */
    val freq = MutableLiveData(8750)
    val isPlaying = MutableLiveData(false)
}
