/*
 * Once the platform connects the listener, it follows the first active session's controller. Any
 * change of sessions, metadata or playback state calls post, which rebuilds five values from that
 * controller and posts them to the companion's LiveData for the card. Without a controller they
 * reset to an empty app, null tags, a zero play time and no art.
 */
package com.valdetra.launcher.media

import android.content.ComponentName
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import androidx.lifecycle.MutableLiveData

/**
 * The notification listener: with its access it follows the active media session and posts what the
 * third-party media card shows.
 */
class MediaManager : NotificationListenerService(), MediaSessionManager.OnActiveSessionsChangedListener {

    data class Id3(val title: String?, val artist: String?)

    data class PlayTime(val currentTimeMs: Long, val duration: Long) {
        /**
         * Example: position 30000 of duration 200000 is valid. The 0 and 0 that post sends without
         * a session is not, and neither is a position past the end.
         */
        fun isValid(): Boolean = duration > 0 && currentTimeMs in 0..duration
    }

    private val sessionManager by lazy { getSystemService(MediaSessionManager::class.java) }
    private var controller: MediaController? = null
    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = post()

        override fun onPlaybackStateChanged(state: PlaybackState?) = post()
    }

    override fun onListenerConnected() {
        val listener = ComponentName(this, MediaManager::class.java)
        sessionManager.addOnActiveSessionsChangedListener(this, listener)
        // getActiveSessions needs this enabled listener component to be allowed. The direct call
        // picks up a session that was already playing before registration.
        onActiveSessionsChanged(sessionManager.getActiveSessions(listener))
    }

    override fun onListenerDisconnected() {
        sessionManager.removeOnActiveSessionsChangedListener(this)
        // A null list unregisters the callback and posts the empty state.
        onActiveSessionsChanged(null)
    }

    /** The first session is the active one. */
    override fun onActiveSessionsChanged(controllers: List<MediaController>?) {
        // The old controller loses the callback first, so only one session feeds the card, and its
        // callbacks arrive on the main thread.
        controller?.unregisterCallback(callback)
        controller = controllers?.firstOrNull()
        controller?.registerCallback(callback, Handler(Looper.getMainLooper()))
        post()
    }

    private fun post() {
        val meta = controller?.metadata
        val pkg = controller?.packageName ?: ""
        val info = try {
            // An empty or uninstalled package throws here, which leaves info null, the title empty
            // and the icon null.
            packageManager.getApplicationInfo(pkg, 0)
        } catch (e: Exception) {
            null
        }
        mMediaApp.postValue(MediaApp(pkg, info?.loadLabel(packageManager)?.toString() ?: "", info?.loadIcon(packageManager)))
        mId3.postValue(Id3(meta?.getString(MediaMetadata.METADATA_KEY_TITLE), meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)))
        // The position is the one the playback state last reported, not advanced to the current
        // time.
        mPlayTime.postValue(PlayTime(controller?.playbackState?.position ?: 0, meta?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0))
        // Album art is preferred, with general art as the fallback; no art posts null and clears
        // the icon.
        val art = meta?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) ?: meta?.getBitmap(MediaMetadata.METADATA_KEY_ART)
        mIcon.postValue(art?.let { BitmapDrawable(resources, it) })
        // When extras exist but lack the key, -1 is posted. When there are no extras at all,
        // nothing is posted and the previous display id stays.
        controller?.extras?.getInt(DISPLAY_ID, -1)?.let { mDisplayId.postValue(it) }
    }

    companion object {
        /** Extra of the session: the display it plays on, 0 (A) or 1 (B). */
        const val DISPLAY_ID = "display_id"

        val mId3 = MutableLiveData<Id3?>()
        val mMediaApp = MutableLiveData<MediaApp>()
        val mDisplayId = MutableLiveData<Int>()
        val mPlayTime = MutableLiveData<PlayTime>()
        val mIcon = MutableLiveData<Drawable?>()
    }
}
