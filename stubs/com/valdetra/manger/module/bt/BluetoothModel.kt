// Stand-in for the car platform's bluetooth module (com.valdetra.manger): every instance shares the
// one platform state below, as the head unit's model would.
package com.valdetra.manger.module.bt

import androidx.lifecycle.MutableLiveData

class BluetoothModel {
    val isCalling: MutableLiveData<Boolean> = Bt.isCalling
    val isConnected: MutableLiveData<Boolean> = Bt.isConnected
    /** Play time and total of the phone's music, in ms; the total is unset until a track reports one. */
    val playTime: MutableLiveData<Int> = Bt.playTime
    val totalTime: MutableLiveData<Int> = Bt.totalTime
    val title: MutableLiveData<String> = Bt.title
    val artist: MutableLiveData<String> = Bt.artist
    val mDevices: MutableLiveData<List<BtDevice>> = Bt.devices
    val connectedDevName: MutableLiveData<String> = Bt.connectedDevName
    val phoneBattery: MutableLiveData<String> = Bt.phoneBattery
    val phoneSignal: MutableLiveData<String> = Bt.phoneSignal

    fun isA2dpConnected(): MutableLiveData<Boolean> = Bt.a2dpConnected

    fun isMultiDevice(): MutableLiveData<Boolean> = Bt.multiDevice

    fun isAd2dpConnecting(): Boolean = Bt.a2dpConnected.value == true

    private object Bt {
        val isCalling = MutableLiveData(false)
        val isConnected = MutableLiveData(false)
        val playTime = MutableLiveData(0)
        val totalTime = MutableLiveData<Int>()
        val title = MutableLiveData<String>()
        val artist = MutableLiveData<String>()
        val devices = MutableLiveData<List<BtDevice>>()
        val connectedDevName = MutableLiveData<String>()
        val phoneBattery = MutableLiveData<String>()
        val phoneSignal = MutableLiveData<String>()
        val a2dpConnected = MutableLiveData(false)
        val multiDevice = MutableLiveData(false)
    }
}

/** One connected phone; battery in percent. */
data class BtDevice(val name: String?, val battery: Int, val a2dp: Boolean) {
    fun checkA2dp(): Boolean = a2dp
}
