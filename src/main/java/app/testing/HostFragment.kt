/*
 * Shows a single Debug button that opens DebugMenu, and runs the test controller's tests once the
 * view exists. Small helpers back the menu's actions: opening store or web links, opening the map
 * at the home location, showing a swipe hint, and logging settings or the view tree. Actions reach
 * the activity through this fragment, so it must be attached to an AppActivity.
 */
package app.testing

import android.app.AlertDialog
import android.app.Dialog
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import core.Logger
import main.AppActivity
import services.AppServices
import ui.ServerUrls
import yo.lib.mp.model.YoModel

open class HostFragment : Fragment() {
    private val testController = TestController(this)
    val overlays = ArrayList<Dialog>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        Button(activity).apply { text = "Debug"; setOnClickListener { DebugMenu(this@HostFragment).show() } }

    /**
     * The tests run again whenever the view is recreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = testController.runTests()

    /**
     * The cast fails if the fragment is detached or is attached to any other activity.
     */
    fun requireAppActivity() = activity as AppActivity
    fun testController() = testController
    fun context(): Context = requireAppActivity()
    fun navigator() = Navigator(requireAppActivity())

    /**
     * Dismisses each listed dialog and then empties the list, so a second call does nothing.
     */
    fun hideOverlays() {
        overlays.forEach { it.dismiss() }
        overlays.clear()
    }
}

class Navigator(private val context: Context) {
    fun openApp(packageName: String, referrer: String?) = openUrl("market://details?id=$packageName" + (referrer?.let { "&referrer=$it" } ?: ""))
    fun openUrl(url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

object MapLinks {
    fun open(context: Context) =
        Navigator(context).openUrl(ServerUrls.url(ServerUrls.mapServerUrlKey()) + "/?location=" + YoModel.locationManager.resolveHomeId())
}

class TimeSwipeTutorialAction(private val menu: DebugMenu, private val dialog: AlertDialog) : Runnable {
    /**
     * The dismiss and the toast are posted to the UI thread, so run may be called from another
     * thread.
     */
    override fun run() = menu.requireAppActivity().let {
        it.runOnUiThread {
            dialog.dismiss()
            Toast.makeText(it, "Swipe left or right to change the time", Toast.LENGTH_LONG).show()
        }
    }
}

class DumpOptionsAction : Runnable {
    override fun run() = AppServices.settings().all.forEach { (key, value) -> Logger.print("option $key=$value") }
}

class DumpSpriteTreeAction(private val menu: DebugMenu) : Runnable {
    /**
     * Needs the host's view, so it throws before the view is created or after it is destroyed.
     */
    override fun run() = dump(menu.host.view!!, 0)

    private fun dump(view: View, depth: Int) {
        Logger.print("  ".repeat(depth) + view.javaClass.simpleName)
        // Example: a Button inside one ViewGroup logs the group's class name, then two spaces and
        // Button.
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }
}
