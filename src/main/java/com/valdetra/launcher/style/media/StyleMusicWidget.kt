package com.valdetra.launcher.style.media

import com.valdetra.launcher.style.media.content.MusicContent

/** The narrow card of the music app (app id 8), shown while the pip card shows. */
class StyleMusicWidget : MusicContent()
