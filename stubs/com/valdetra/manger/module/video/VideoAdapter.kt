// Stand-in for the car platform's video module (com.valdetra.manger): the callbacks of one camera input.
package com.valdetra.manger.module.video

import android.util.Size

open class VideoAdapter(val videoId: Int) {
    /** The platform's handle of the stream, -1 while none is open. */
    var id: Int = -1

    open fun videoInvalid() {}

    open fun videoReady(videoFormat: Int, size: Size?) {}
}
