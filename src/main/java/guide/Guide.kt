/*
 * Lists new landscapes in a dialog, then marks them notified and saves the collection.
 */
package guide

import android.app.Activity
import android.app.AlertDialog
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class GuideOptions(val controller: GuideController) {
    var isTest = false
    @JvmField var forceShow = false
    @JvmField var ignoreSeen = false

    fun setForceShow(value: Boolean) { forceShow = value }
    fun setIgnoreSeen(value: Boolean) { ignoreSeen = value }
}

class GuideController(private val activity: Activity) {
    fun start(options: GuideOptions) {
        // Seen landscapes are left out unless ignoreSeen is set.
        val infos = LandscapeInfoCollection.infos.values.filter { it.isNew && (options.ignoreSeen || !it.isNotified) }
        // With nothing to list the dialog is skipped, unless forceShow asks for it with a
        // placeholder message.
        if (infos.isEmpty() && !options.forceShow) return
        AlertDialog.Builder(activity).setTitle("New landscapes")
            .setMessage(if (infos.isEmpty()) "No new landscapes" else infos.joinToString("\n") { it.id }).show()
        // Test runs leave the flags and the saved settings unchanged.
        if (options.isTest) return
        infos.forEach { it.setNotified(true) }
        LandscapeInfoCollection.apply()
    }
}
