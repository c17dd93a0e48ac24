/*
 * Binds the music card to the application's music presenter and to the shared music LiveData that
 * the listener posts to.
 */
package com.valdetra.launcher.style.media.content

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.PlayStateChangedListener

/** The music app's card (app id 8). */
open class MusicContent : NowPlayingCard(8) {
    override fun bind() = bind(LauncherApplication.me.musicPresenter, PlayStateChangedListener.music)
}
