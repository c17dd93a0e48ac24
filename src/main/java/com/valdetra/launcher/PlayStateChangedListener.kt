/*
 * Hands each presenter callback to a LiveData: music by default, or online when that is passed in.
 */
package com.valdetra.launcher

import androidx.lifecycle.MutableLiveData
import com.valdetra.media.service.MediaPresenter

/** Brings a media service's play state and now playing to the cards, on the main thread. */
class PlayStateChangedListener(private val state: MutableLiveData<MediaPresenter> = music) :
    MediaPresenter.OnPlayStateChangedListener {

    override fun onPlayStateChanged(presenter: MediaPresenter) {
        // postValue, so the callback may arrive on any thread; only the latest presenter before
        // the main thread runs is delivered.
        state.postValue(presenter)
    }

    companion object {
        val music = MutableLiveData<MediaPresenter>()
        val online = MutableLiveData<MediaPresenter>()
    }
}
