/*
 * Platform helpers for tagged logging, a debuggable-build check, main-thread checks and posting,
 * and a Waiter for delayed actions.
 */
package core

import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import services.AppServices

object DebugLog {
    fun info(message: String) = Log.i("DebugLog", message)
    fun warn(message: String) = Log.w("DebugLog", message)
}

object DebugFlags {
    /**
     * Reads the application context, so AppServices.start must have run first.
     */
    val isDebug get() = AppServices.context().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}

object Threads {
    fun main() = Main

    object Main {
        fun assertCurrent() = check(Looper.getMainLooper().isCurrentThread) { "Not the main thread" }
        /**
         * Each call builds a new main-looper Handler. A delay of 0 still runs the action later,
         * never inline.
         */
        fun post(delayMs: Long = 0, action: () -> Unit) = Handler(Looper.getMainLooper()).postDelayed(action, delayMs)
    }
}

class Waiter(private val action: () -> Unit) {
    private var enabled = false

    fun setEnabled(value: Boolean) { enabled = value }
    /**
     * The flag is checked when the 500 ms end, so calling setEnabled(false) before then skips the
     * action.
     */
    fun start() = Threads.main().post(500) { if (enabled) action() }
}
