// Stand-in for the car platform's main module (com.valdetra.manger): every instance shares the one
// platform state below, as the head unit's model would.
package com.valdetra.manger.module.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainModel : ViewModel() {
    /** The app id in front: 1 radio, 3 bluetooth music, 7 online, 8 music, 10 third-party media. */
    val appId: MutableLiveData<Int> = Main.appId
    val defNavi: MutableLiveData<String> = Main.defNavi
    /** Packages the launcher leaves out of its apps. */
    val hideApps: MutableLiveData<List<String>> = Main.hideApps
    val topApp: MutableLiveData<String> = Main.topApp

    private object Main {
        val appId = MutableLiveData<Int>()
        val defNavi = MutableLiveData<String>()
        val hideApps = MutableLiveData<List<String>>()
        val topApp = MutableLiveData<String>()
    }
}
