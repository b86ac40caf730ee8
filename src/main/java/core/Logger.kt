/*
 * Writes info-level log lines, tagged Logger unless log is called with another tag.
 */
package core

import android.util.Log

object Logger {
    fun print(message: String) = log("Logger", message)

    fun log(tag: String, message: String) = Log.i(tag, message)
}
