/*
 * Gives every card a lazily built BluetoothModel and a bind id that subclasses override; the base
 * returns 0.
 */
package com.valdetra.launcher.style

import com.valdetra.manger.module.bt.BluetoothModel
import syu.base.BaseFragment

/** The base of every media card. */
abstract class CardFragment(layoutId: Int) : BaseFragment(layoutId) {
    val bluetoothModel: BluetoothModel by lazy { BluetoothModel() }

    /** The app id of the source that the card shows. */
    open fun getBindId(): Int = 0
}
