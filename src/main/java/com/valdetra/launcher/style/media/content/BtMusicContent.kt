/*
 * Shows Bluetooth audio playback on a launcher card (title, artist, elapsed and total time, device
 * name and battery) and sends media keys and other commands through AutoManager. onViewCreated
 * binds the views once, wires the click handlers, and then observes LiveData on bluetoothModel
 * with viewLifecycleOwner, so each observer writes straight into the views and stops when the view
 * is destroyed. The isMultiDevice observer decides which device observers are attached, dropping
 * the old set before adding the new one. Icon bitmaps reach onUpdate only while this card is
 * registered with MusicRes, which follows the hidden state and the resume/pause pair.
 */
package com.valdetra.launcher.style.media.content

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.CardFragment
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.manger.AutoManager

/**
 * It is itself the UpdateIcon passed to MusicRes's add and remove calls below.
 */
class BtMusicContent : CardFragment(R.layout.auto_style_btav_content), LauncherApplication.UpdateIcon {
    /**
     * Every view field stays null until onViewCreated binds it, and stays null if the layout lacks
     * that id, which is why each write goes through ?.
     */
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    private var playTimeView: TextView? = null
    private var totalTimeView: TextView? = null
    private var msgTitleView: TextView? = null
    private var msgArtistView: TextView? = null
    private var mConnection: TextView? = null
    var mIcon: ImageView? = null
    var mCircleIcon: ImageView? = null
    private var mSeekBar: ProgressBar? = null
    var mDeviceName: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.style_btav_play_pause)
        titleView = view.findViewById(R.id.style_btav_title)
        artistView = view.findViewById(R.id.style_btav_artist)
        playTimeView = view.findViewById(R.id.style_btav_play_time)
        totalTimeView = view.findViewById(R.id.style_btav_play_remine)
        mDeviceName = view.findViewById(R.id.style_btav_device)
        mSeekBar = view.findViewById(R.id.style_btav_seekbar)
        // Disabled so the bar only reflects playTime and cannot be dragged by the user.
        mSeekBar?.isEnabled = false
        mIcon = view.findViewById(R.id.style_btav_icon)
        mCircleIcon = view.findViewById(R.id.style_btav_icon_circle)

        // The intent names its package, so it resolves only within that app; if nothing there
        // handles the action, startActivity throws ActivityNotFoundException.
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.btav")
            intent.`package` = "com.valdetra.media"
            startActivity(intent)
        }

        // These two buttons are optional in the layout: a missing id just leaves them without a
        // listener.
        view.findViewById<View?>(R.id.style_media_eq)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendCmd(133, 545)
        }
        view.findViewById<View?>(R.id.style_btav_device_manager)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendOnClick(514)
        }


        // Unlike the optional buttons above, prev and next are dereferenced without a null check,
        // so the layout must contain them.
        view.findViewById<View>(R.id.style_btav_prev).setOnClickListener {
            // The three transport buttons send the same command and differ only in the key code.
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }

        playView?.setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }

        view.findViewById<View>(R.id.style_btav_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        // A total of zero or less also resets both labels, so stale times from the previous track
        // do not remain.
        bluetoothModel.totalTime.observe(viewLifecycleOwner) {
            mSeekBar?.max = it
            if (it <= 0) {
                playTimeView?.text = "00:00"
                totalTimeView?.text = "00:00"
            }
        }
        bluetoothModel.playTime.observe(viewLifecycleOwner) {
            Log.e("Qin", "------playTime $it")
            // A play time above the total is ignored, and a missing total counts as 0, so only a
            // zero position is shown until a total arrives. Both values are divided by 1000 before
            // formatting; for example 185000 becomes 185 and shows as "03:05".
            if ((bluetoothModel.totalTime.value ?: 0) >= it) {
                mSeekBar?.progress = it
                val totalTime = (bluetoothModel.totalTime.value ?: 0) / 1000
                val playTime = it / 1000

                playTimeView?.text = "%02d:%02d".format(
                    playTime / 60,
                    playTime % 60
                )
                totalTimeView?.text = "%02d:%02d".format(
                    totalTime / 60,
                    totalTime % 60
                )
            }
        }

        // The title is read at the moment the connection changes: disconnected shows the
        // disconnection text, an empty title shows title_unknown, otherwise the title itself.
        bluetoothModel.isA2dpConnected().observe(viewLifecycleOwner) {
            Log.e("Bt", "111 ======>>>BtMusicContent  isA2dpConnected: $it")
            val title = bluetoothModel.title.value
            var text = when {
                !it -> {
                    getString(R.string.bluetooth_disconnection)
                }

                // The title observer uses mode_btav_title for an empty title instead, so the
                // placeholder shown depends on which observer ran last.
                title.isNullOrEmpty() -> {
                    getString(R.string.title_unknown)
                }

                else -> {
                    title
                }
            }
            titleView?.text = text
            mConnection?.text = title
            if (bluetoothModel.isMultiDevice().value == true) {
                val current = try {
                    // first throws when no device passes checkA2dp, and the catch turns that into
                    // null, just as a null device list does.
                    bluetoothModel.mDevices.value?.first { it.checkA2dp() }
                } catch (e: Exception) {
                    null
                }
                Log.e("Bt", "111 ======>>>BtMusicContent  current: $current ${current?.name}")
                mDeviceName?.text = current?.name ?: ""
                // With no current device the name is cleared and hidden, and the battery bar keeps
                // its last value.
                mDeviceName?.visibility = if (current?.checkA2dp() == true) View.VISIBLE else View.GONE
                if (current != null) {
                    (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.progress = current.battery
                }
            }
            // 未连接时为断开布局留出右侧间距
            val paddingRight =
                if (it) 0 else resources.getDimension(R.dimen.auto_style_host_space_mid).toInt()
            requireView().findViewById<View>(R.id.style_btav_disconnect_layout)
                ?.setPadding(0, 0, paddingRight, 0)
        }

        // Connection state is checked when the title changes rather than observed here, so a title
        // that arrives while disconnected shows the disconnection text.
        bluetoothModel.title.observe(viewLifecycleOwner) {
            val title = when {
                !bluetoothModel.isAd2dpConnecting() -> {
                    getString(R.string.bluetooth_disconnection)
                }

                it.isNullOrEmpty() -> {
                    getString(R.string.mode_btav_title)
                }

                else -> {
                    it
                }
            }
            titleView?.text = title
            msgTitleView?.text = title
        }
        bluetoothModel.artist.observe(viewLifecycleOwner) {
            // A title with no artist shows artist_unknown; when both are empty the artist line is
            // blank.
            val artist = when {
                !it.isNullOrEmpty() -> {
                    it
                }

                !bluetoothModel.title.value.isNullOrEmpty() -> {
                    getString(R.string.artist_unknown)
                }

                else -> {
                    ""
                }
            }
            artistView?.text = artist
            msgArtistView?.text = artist
        }
        // LiveData replays its latest value to each new observer, so the observers added for the
        // new mode fill the views at once.
        bluetoothModel.isMultiDevice().observe(viewLifecycleOwner) {
            // Only the observers of the current mode stay, so a stale one cannot overwrite the other.
            bluetoothModel.mDevices.removeObservers(viewLifecycleOwner)
            bluetoothModel.connectedDevName.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneBattery.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneSignal.removeObservers(viewLifecycleOwner)
            if (it) {//多设备连接
                bluetoothModel.mDevices.observe(viewLifecycleOwner) {
                    Log.e("Bt", "2222 ======>>>update SlaveDevice mDevices $it")
                    // When no device passes checkA2dp, this observer changes nothing and the name
                    // and battery stay as they were.
                    val current = try {
                        it.first { it.checkA2dp() }
                    } catch (e: Exception) {
                        null
                    }
                    current?.let {
                        mDeviceName?.text = it.name ?: ""
                        mDeviceName?.visibility = if (it.checkA2dp()) View.VISIBLE else View.GONE
                        (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.progress = it.battery
                    }

                }
            } else {//单设备连接
                bluetoothModel.connectedDevName.observe(viewLifecycleOwner) {
                    // The name shows only while a connection is in progress and the name is
                    // non-empty; otherwise the view is hidden.
                    var deviceName =
                        if (bluetoothModel.isAd2dpConnecting() && !it.isNullOrEmpty()) it else ""
                    mDeviceName?.text = deviceName
                    mDeviceName?.visibility =
                        if (deviceName.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
                bluetoothModel.phoneBattery.observe(viewLifecycleOwner) { value ->
                    try {
                        // The value is parsed in base 10, so "85" sets the bar to 85; a
                        // non-numeric value throws, is swallowed, and leaves the bar unchanged.
                        val battery = value.toInt(10)
                        Log.e("Qin", "------phoneBattery $battery")
                        requireView().findViewById<ProgressBar>(R.id.style_btav_battery).progress = battery
                    } catch (e: Exception) {
                    }
                }
                bluetoothModel.phoneSignal.observe(viewLifecycleOwner) {
                }

            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding unregisters and showing registers again, so a hidden card receives no icon
        // updates.
        if (hidden) {
            MusicRes.require().removeUpdateBtAvIconHandler(this)
        } else {
            MusicRes.require().addUpdateBtAvIconHandler(this)
        }
    }

    /**
     * Registration is repeated on resume because onPause removes the handler; a hidden card stays
     * unregistered until it is shown.
     */
    override fun onResume() {
        if (!isHidden) MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        // Removal comes before super.onPause, so no icon update is delivered after the pause
        // begins.
        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    override fun onUpdate(icon: Bitmap) {
        // The same bitmap goes to both the square and the circle icon; an unbound view is skipped.
        mIcon?.setImageBitmap(icon)
        mCircleIcon?.setImageBitmap(icon)
    }
}
