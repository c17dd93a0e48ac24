/*
 * Drives MainActivity's media card through the shared state of the car platform models and checks
 * which content fragment fills media_widget, what it displays and what it sends. Each test writes
 * app id, bluetooth, radio or presenter values, then idles the main looper so the card can follow,
 * and reads views of the fragment currently shown. Commands end up as text in AutoManager's event
 * list, so assertions compare its last entry. The models' state outlives a test, so setUp resets
 * it and tearDown destroys the activity.
 */
package com.valdetra.launcher

import android.content.ComponentName
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.valdetra.launcher.TestApps.app
import com.valdetra.launcher.TestApps.idle
import com.valdetra.launcher.TestApps.install
import com.valdetra.launcher.TestApps.start
import com.valdetra.launcher.TestApps.waitFor
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.style.StyleMain
import com.valdetra.launcher.style.StyleModel
import com.valdetra.launcher.style.currentShowFragment
import com.valdetra.launcher.style.media.StyleMediaWidget
import com.valdetra.launcher.style.media.StyleMusicWidget
import com.valdetra.launcher.style.media.content.BtMusicContent
import com.valdetra.launcher.style.media.content.MusicContent
import com.valdetra.launcher.style.media.content.OnlineContent
import com.valdetra.launcher.style.media.content.RadioContent
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.BtDevice
import com.valdetra.manger.module.main.MainModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Landscape 1280x720 at mdpi, so layout widths in dp, such as 360 and 740, equal pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MediaCardTest {
    private lateinit var activity: MainActivity
    /**
     * Every BluetoothModel here shares one state, so writes through this instance are what the app
     * reads.
     */
    private val bt = BluetoothModel()

    @Before
    fun setUp() {
        // Resets state that survives between tests: no pip window, no call, and app id 8, which
        // shows MusicContent.
        StyleModel.pipWindowShowing.value = false
        bt.isCalling.value = false
        MainModel().appId.value = 8
    }

    /**
     * FragmentManager.findFragment returns the fragment whose view contains tab_layout. It is
     * looked up on each use because every test starts a new activity.
     */
    private val main: StyleMain
        get() = FragmentManager.findFragment(activity.findViewById(R.id.tab_layout))

    /** The card that shows, once a change of the app id has settled. */
    private fun card(appId: Int? = null): Fragment {
        // With a null appId the current app id is kept and only the wait happens.
        appId?.let { MainModel().appId.value = it }
        // 700 ms of looper time lets the card change that follows an app id update take place
        // before the fragment is read.
        idle(700)
        // The !! makes the test fail when no fragment is shown in media_widget.
        return currentShowFragment(fm = main.childFragmentManager, id = R.id.media_widget)!!
    }

    private fun click(id: Int) {
        // Each click goes through card() first, so 700 ms pass before the click.
        card().requireView().findViewById<View>(id).performClick()
    }

    private fun text(id: Int) = card().requireView().findViewById<TextView>(id).text.toString()

    /**
     * AutoManager keeps every command as a line of text, and the last line is what the latest
     * click sent.
     */
    private fun lastEvent() = AutoManager.requestInstance().events.last()

    @After
    fun tearDown() = TestApps.stop()

    @Test
    fun cardFollowsSourceAndTabs() {
        activity = start()
        // App id 8 from setUp gives MusicContent.
        assertTrue(card() is MusicContent)
        assertTrue(card(1) is RadioContent)
        // An id with no card of its own, such as 42, falls back to MusicContent, even though radio
        // was shown just before.
        assertEquals(MusicContent::class.java, card(42).javaClass)
        // The bluetooth tab opens app id 3, and AutoManager posts that id back as appId, so the
        // card turns to BtMusicContent.
        activity.findViewById<View>(R.id.style_media_btav).performClick()
        assertEquals("open 3", lastEvent())
        assertTrue(card() is BtMusicContent)

        // third-party media: the narrow card; a tab asks for music focus first
        assertTrue(card(10) is StyleMediaWidget)
        // The music tab requests audio focus on STREAM_MUSIC before it opens id 8; the shadow
        // keeps the last focus request.
        activity.findViewById<View>(R.id.style_media_music).performClick()
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.streamType)
        assertEquals("open 8", lastEvent())

        // During a call the radio tab and the expand button stop taking clicks, and an app id
        // change leaves the shown card as it was.
        bt.isCalling.value = true
        val shown = card()
        assertFalse(activity.findViewById<View>(R.id.style_media_radio).isClickable)
        assertFalse(activity.findViewById<View>(R.id.media_expand_closed).isClickable)
        assertEquals(shown, card(1))
    }

    @Test
    fun expandTogglesNarrowCardsAndPipApp() {
        // Registers a launchable app so that the launcher has one to pick as its pip app.
        install("com.autonavi.amapauto", "com.autonavi.amapauto.Main")
        activity = start()
        // hideApps is set to an empty list, hiding nothing, and waitFor polls until the app has
        // chosen a pip app.
        MainModel().hideApps.value = emptyList()
        waitFor { app.pipApp.value != null }
        val expand = activity.findViewById<ImageView>(R.id.media_expand_closed)
        // The first click narrows the card to 360 with StyleMusicWidget, switches the icon to
        // icon_media_expand_n, and shows the pip window for the installed app.
        expand.performClick()
        assertTrue(card() is StyleMusicWidget)
        assertEquals(360, activity.findViewById<View>(R.id.media_card).layoutParams.width)
        assertEquals(R.drawable.icon_media_expand_n, shadowOf(expand.drawable).createdFromResId)
        val pip = activity.findViewById<View>(R.id.pip_window)
        assertEquals("com.autonavi.amapauto", pip.findViewById<TextView>(R.id.app_title).text)
        (pip.findViewById<View>(R.id.app_title).parent as View).performClick()
        assertEquals(ComponentName("com.autonavi.amapauto", "com.autonavi.amapauto.Main"),
            shadowOf(app).nextStartedActivity.component)

        // A second click restores the wide 740 card with MusicContent.
        expand.performClick()
        assertTrue(card() is MusicContent)
        assertEquals(740, activity.findViewById<View>(R.id.media_card).layoutParams.width)
    }

    @Test
    fun thirdPartyCardShowsActiveSession() {
        // The controller is faked through its shadow with this package, a title, a duration of
        // 215000 ms, playing at 75000 ms, and display id 1 in the extras.
        val controller = MediaSession(app, "test").controller
        val meta = { title: String -> MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 215000).build() }
        shadowOf(controller).apply {
            setPackageName(app.packageName)
            setMetadata(meta("Song"))
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 75000, 1f).build())
            setExtras(Bundle().apply { putInt(MediaManager.DISPLAY_ID, 1) })
        }
        // The controller is added to the session manager first; then MediaManager is created and
        // told its listener is connected, all before the activity starts.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        Robolectric.buildService(MediaManager::class.java).create().get().onListenerConnected()
        activity = start()
        assertTrue(card(10) is StyleMediaWidget)
        assertEquals("Song", text(R.id.style_media_title))
        // A metadata change on the controller reaches the card's title without restarting
        // anything.
        shadowOf(controller).executeOnMetadataChanged(meta("Next song"))
        assertEquals("Next song", text(R.id.style_media_title))
        // Metadata with no artist shows "--", and display id 1 shows as "B".
        assertEquals("--", text(R.id.style_media_info))
        assertEquals("B", text(R.id.style_media_display_id))
        // 75000 ms played shows as 01:15, and media_play_remine shows the full 215000 ms as 03:35.
        // The progress bar counts in ms, so it stands at 75000.
        assertEquals("01:15", text(R.id.media_play_time))
        assertEquals("03:35", text(R.id.media_play_remine))
        assertEquals(75000, card().requireView().findViewById<ProgressBar>(R.id.media_progress).progress)
        // The buttons differ only in the last number of the command: 85 for play/pause, 87 for
        // next and 88 for previous, as these tests show.
        click(R.id.media_next)
        assertEquals("command 0 133 87", lastEvent())
        click(R.id.media_icon)
        assertEquals(app.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun bluetoothCardShowsPhoneAndSendsCommands() {
        // One phone, no A2DP and no play time, with the total unset. The card therefore shows the
        // disconnected title and 00:00 under style_btav_play_remine.
        bt.isMultiDevice().value = false
        bt.isA2dpConnected().value = false
        bt.playTime.value = 0
        activity = start()
        assertTrue(card(3) is BtMusicContent)
        assertEquals("00:00", text(R.id.style_btav_play_remine))
        assertEquals(app.getString(R.string.bluetooth_disconnection), text(R.id.style_btav_title))
        // After A2DP connects and a track reports, idle lets the observers run. The empty artist
        // becomes artist_unknown, 65000 ms shows as 01:05, the 185000 ms total shows as 03:05, and
        // the battery string "80" becomes progress 80.
        bt.isA2dpConnected().value = true
        bt.title.value = "Song"
        bt.artist.value = ""
        bt.totalTime.value = 185000
        bt.playTime.value = 65000
        bt.connectedDevName.value = "Phone"
        bt.phoneBattery.value = "80"
        idle()
        assertEquals("Song", text(R.id.style_btav_title))
        assertEquals(app.getString(R.string.artist_unknown), text(R.id.style_btav_artist))
        assertEquals("01:05", text(R.id.style_btav_play_time))
        assertEquals("03:05", text(R.id.style_btav_play_remine))
        assertEquals("Phone", text(R.id.style_btav_device))
        assertEquals(80, card().requireView().findViewById<ProgressBar>(R.id.style_btav_battery).progress)
        // back from two phones to one: the list of phones no longer names the device
        bt.isMultiDevice().value = true
        bt.isMultiDevice().value = false
        bt.mDevices.value = listOf(BtDevice("Other", 30, true))
        assertEquals("Phone", text(R.id.style_btav_device))
        click(R.id.style_btav_prev)
        assertEquals("command 0 133 88", lastEvent())
        // The EQ button goes through MainController.sendCmd, which records with the "cmd" prefix
        // rather than "command".
        click(R.id.style_media_eq)
        assertEquals("cmd 133 545", lastEvent())
        // The icon's drawable is set later, so waitFor polls until it is there.
        waitFor { card().requireView().findViewById<ImageView>(R.id.style_btav_icon).drawable != null }
    }

    @Test
    fun musicRadioAndOnlineCardsShowNowPlaying() {
        activity = start()
        // update stands in for the music service's report; the playing flag selects the play/pause
        // button.
        app.musicPresenter.update("Song", "Band", true)
        assertTrue(card(8) is MusicContent)
        assertEquals("Song", text(R.id.style_media_title))
        assertEquals("Band", text(R.id.style_media_info))
        assertTrue(card().requireView().findViewById<View>(R.id.media_play_pause).isSelected)
        click(R.id.media_play_pause)
        assertEquals("command 0 133 85", lastEvent())

        // freq is in 10 kHz steps, so 9850 shows as 98.50 MHz, and the default band 0 shows as FM.
        app.radioModel.freq.value = 9850
        assertTrue(card(1) is RadioContent)
        assertEquals("98.50 MHz", text(R.id.style_media_title))
        assertEquals("FM", text(R.id.style_media_info))

        // A null artist and a paused state leave the play/pause button unselected.
        app.onlinePresenter.update("News", null, false)
        assertTrue(card(7) is OnlineContent)
        assertEquals("News", text(R.id.style_media_title))
        assertFalse(card().requireView().findViewById<View>(R.id.media_play_pause).isSelected)
        assertNotNull(card().requireView().findViewById<View>(R.id.media_icon))
    }
}
