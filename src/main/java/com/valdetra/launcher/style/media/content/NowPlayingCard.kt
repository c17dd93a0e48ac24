/*
 * On view creation it wires the three transport buttons to key commands and the icon to opening
 * the bound app id, then calls the subclass's bind. bind feeds show with a title, an info line and
 * the play state, and show writes them into the views.
 */
package com.valdetra.launcher.style.media.content

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.valdetra.launcher.R
import com.valdetra.launcher.style.CardFragment
import com.valdetra.manger.AutoManager
import com.valdetra.media.service.MediaPresenter

/**
 * A card of one source's now playing and play state, with prev / play-pause / next sent as media keys;
 * its icon opens the source.
 */
abstract class NowPlayingCard(private val bindId: Int) : CardFragment(R.layout.auto_style_host_third) {

    override fun getBindId(): Int = bindId

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each button sends its own media key code through the same command, with the other two
        // arguments fixed as given.
        mapOf(
            R.id.media_prev to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            R.id.media_play_pause to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            R.id.media_next to KeyEvent.KEYCODE_MEDIA_NEXT
        ).forEach { (id, key) ->
            view.findViewById<View>(id).setOnClickListener { AutoManager.requestInstance().command(0, 0x85, key) }
        }
        view.findViewById<View>(R.id.media_icon).setOnClickListener { AutoManager.requestInstance().openAppId(bindId) }
        // bind runs after the listeners are set and the view exists, because show reads view and
        // drops the call when it is null.
        bind()
    }

    /** Starts showing the source through show(). */
    protected abstract fun bind()

    /** A media app's source: what its presenter holds now, then each change that state brings. */
    protected fun bind(presenter: MediaPresenter, state: LiveData<MediaPresenter>) {
        // The presenter's current state shows first, so the card is filled even before state holds
        // a value.
        show(presenter.title, presenter.artist, presenter.isPlaying)
        state.observe(viewLifecycleOwner) { show(it.title, it.artist, it.isPlaying) }
    }

    protected fun show(title: String?, info: String?, playing: Boolean) {
        val view = view ?: return
        view.findViewById<TextView>(R.id.style_media_title).text =
            if (title.isNullOrEmpty()) getString(R.string.title_unknown) else title
        view.findViewById<TextView>(R.id.style_media_info).text = info ?: ""
        view.findViewById<View>(R.id.media_play_pause).isSelected = playing
    }
}
