/*
 * The same as the music card, but bound to the online presenter and its LiveData.
 */
package com.valdetra.launcher.style.media.content

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.PlayStateChangedListener

/** The online radio app's card (app id 7). */
open class OnlineContent : NowPlayingCard(7) {
    override fun bind() = bind(LauncherApplication.me.onlinePresenter, PlayStateChangedListener.online)
}
