/*
 * Runs blocks on the main thread through one shared main-looper handler.
 */
package app.core

import android.os.Handler
import android.os.Looper

internal object MainThread {
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runOnMain(block: () -> Unit) {
        // Runs inline when already on main, finishing before returning; otherwise it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    @JvmStatic
    fun postDelayed(delay: Long, block: () -> Unit) {
        mainHandler.postDelayed({ block() }, delay)
    }
}
