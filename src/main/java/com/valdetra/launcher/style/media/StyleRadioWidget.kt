package com.valdetra.launcher.style.media

import com.valdetra.launcher.style.media.content.RadioContent

/** The narrow card of the radio (app id 1), shown while the pip card shows. */
class StyleRadioWidget : RadioContent()
