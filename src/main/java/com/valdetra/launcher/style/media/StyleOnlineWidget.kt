package com.valdetra.launcher.style.media

import com.valdetra.launcher.style.media.content.OnlineContent

/** The narrow card of the online radio app (app id 7), shown while the pip card shows. */
class StyleOnlineWidget : OnlineContent()
