// Stand-in for the renderer's thread: a plain thread with a Handler that runs what is posted to it.
package stubs

import android.os.Handler
import android.os.HandlerThread

class RenderThread : HandlerThread("render") {
    private val handler: Handler

    init {
        start()
        handler = Handler(looper)
    }

    fun post(action: Runnable) = handler.post(action)
}
