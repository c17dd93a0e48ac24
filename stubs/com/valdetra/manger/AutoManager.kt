// Stand-in for the car platform's manager (com.valdetra.manger): no head unit here, so it keeps the
// platform's state in this process and records what it is told. Opening an app id makes it the
// current appId, as the head unit reports back.
package com.valdetra.manger

import android.content.Context
import android.util.Log
import com.valdetra.manger.module.main.MainModel

class AutoManager private constructor() {
    /** What the platform was told, oldest first, e.g. "command 0 133 85" or "navi". */
    val events = mutableListOf<String>()
    val mainController = MainController()

    fun command(vararg args: Int) = record("command " + args.joinToString(" "))

    fun openAppId(appId: Int) {
        record("open $appId")
        MainModel().appId.postValue(appId)
    }

    private fun record(event: String) {
        Log.i("AutoManager", event)
        events += event
    }

    inner class MainController {
        fun navi() = record("navi")

        fun sendOnClick(id: Int) = record("click $id")

        fun sendCmd(vararg args: Int) = record("cmd " + args.joinToString(" "))

        fun openAppId(appId: Int) = this@AutoManager.openAppId(appId)
    }

    companion object {
        private var instance: AutoManager? = null

        /** The flags choose the platform modules on a head unit; here every module is in this process. */
        fun createAutoManager(context: Context, vararg modules: Boolean) = AutoManager().also { instance = it }

        fun requestInstance(): AutoManager = instance ?: AutoManager().also { instance = it }
    }
}
