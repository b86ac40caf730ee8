/*
 * After a delay, fetches the showcase version text from the yo server, stores it in settings, and
 * logs whether it differs from the stored value.
 */
package yo.host.worker

import android.content.Context
import android.os.Handler
import core.DebugLog
import services.AppServices
import ui.ServerUrls
import java.net.URL
import kotlin.concurrent.thread

object CheckShowcaseVersionWorker {
    /**
     * The delay runs on the main looper, but the network read runs on a new thread.
     */
    fun schedule(delayMs: Long, context: Context) = Handler(context.mainLooper).postDelayed({ thread { check() } }, delayMs)

    private fun check() {
        try {
            val version = URL(ServerUrls.url(ServerUrls.yoServerUrlKey()) + "/showcase_version.txt").readText().trim()
            // Compared before the write below, so the very first check, with nothing stored,
            // reports changed=true.
            val changed = AppServices.settings().getString("showcaseVersion", null) != version
            AppServices.settings().edit().putString("showcaseVersion", version).apply()
            DebugLog.info("showcase version=$version, changed=$changed")
        } catch (e: Exception) {
            DebugLog.warn("showcase check failed: $e")
        }
    }
}
