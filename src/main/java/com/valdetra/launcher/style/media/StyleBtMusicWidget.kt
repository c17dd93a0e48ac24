package com.valdetra.launcher.style.media

import com.valdetra.launcher.style.media.content.BtMusicContent

/** The narrow card of bluetooth music (app id 3), shown while the pip card shows. */
class StyleBtMusicWidget : BtMusicContent()
