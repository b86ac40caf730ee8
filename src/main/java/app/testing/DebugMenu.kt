/*
 * Builds a debug dialog whose list items trigger diagnostic actions: editing server URLs, dumping
 * state, forcing crashes or notifications, consuming a purchase, clearing landscape infos and
 * opening test screens. show() derives each item's label from its id and wires a
 * DebugMenuClickListener that maps the clicked id to an action. Actions that touch rendering are
 * posted to the activity's render thread; the others run at once inside the click. Every dialog
 * opened here is added to the host's overlays.
 */
package app.testing

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import appinfo.AppVersion
import core.DebugLog
import core.Logger
import device.DeviceInfo
import services.AppServices
import stubs.BillingService
import ui.ServerUrls
import ui.SimpleMenuItem
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.tv.TvFragment

class DebugMenu(val host: HostFragment) {
    /**
     * Dispatches a click by the SimpleMenuItem id at the clicked position. The server URL and map
     * link ids are matched by the ifs, the fixed string ids by the when; several actions leave the
     * dialog open so more can be run.
     */
    class DebugMenuClickListener(
        private val listView: ListView,
        private val menu: DebugMenu,
        private val dialog: AlertDialog,
        private val fragment: HostFragment
    ) : AdapterView.OnItemClickListener {
        override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, rowId: Long) {
            val item = listView.adapter.getItem(position)
            val id = (item as SimpleMenuItem).id
            if (id == ServerUrls.yoServerUrlKey()) {
                menu.editServerUrl(ServerUrls.yoServerUrlKey(), "yoserver URL")
                dialog.dismiss()
            }
            if (id == ServerUrls.mapServerUrlKey()) {
                menu.editServerUrl(ServerUrls.mapServerUrlKey(), "Map server URL")
                dialog.dismiss()
            }
            if (id == ServerUrls.mapLinkKey()) {
                MapLinks.open(menu.host.context())
                dialog.dismiss()
            }
            if (id == "timeSwipeTutorial") {
                // The action gets the menu and the dialog because it runs later on the render
                // thread, not within this click.
                menu.requireAppActivity().renderThread().post(TimeSwipeTutorialAction(menu, dialog))
            }
            when (id) {
                "dumpOptions" -> dumpOptions()
                "dumpSpriteTree" -> dumpSpriteTree()
                "dumpDeviceInfo" -> DebugLog.info(DeviceInfo.dump())
                "dumpMemory" -> collectGarbage()
                "discardUnlimited" -> {
                    menu.discardUnlimited()
                    dialog.dismiss()
                }
                "checkShowcaseUpdates" -> {
                    CheckShowcaseVersionWorker.schedule(1000L, AppServices.context())
                    dialog.dismiss()
                }
                "gc" -> Runtime.getRuntime().gc()
                "test2" -> {
                    fragment.testController().runLocationTest()
                    dialog.dismiss()
                }
                "rainNotification" -> {
                    AppServices.rainNotificationController().showRainNotification()
                    dialog.dismiss()
                }
                "temperatureLeapNotification" -> {
                    AppServices.temperatureLeapNotificationController().showLeapNotification()
                    dialog.dismiss()
                }
                "testCrash" -> throw IllegalStateException("test-crash")
                "oldLandscapeOrganizer" -> {
                    // The cast throws ClassCastException when the host fragment is not a
                    // TvFragment.
                    val tv = fragment as TvFragment
                    tv.openLandscapeOrganizer(null)
                }
                "cleanLandscapeCache" -> {
                    menu.cleanLandscapeCache()
                    dialog.dismiss()
                }
                "newLandscapesGuide" -> {
                    // The dialog is dismissed before the guide starts, the reverse of the order
                    // used by the other actions.
                    dialog.dismiss()
                    fragment.testController().openGuide()
                }
            }
        }

        /**
         * System.gc() is only a request, so the printed memory figures may still include
         * uncollected objects.
         */
        private fun collectGarbage() {
            System.gc()
            Logger.print(AppVersion.memoryInfo())
        }

        private fun dumpOptions() {
            menu.requireAppActivity().renderThread().post(DumpOptionsAction())
        }

        private fun dumpSpriteTree() {
            menu.requireAppActivity().renderThread().post(DumpSpriteTreeAction(menu))
        }
    }

    fun requireAppActivity() = host.requireAppActivity()

    fun show() {
        val activity = requireAppActivity()
        val ids = listOf(
            ServerUrls.yoServerUrlKey(), ServerUrls.mapServerUrlKey(), ServerUrls.mapLinkKey(), "timeSwipeTutorial",
            "dumpOptions", "dumpSpriteTree", "dumpDeviceInfo", "dumpMemory", "discardUnlimited", "checkShowcaseUpdates",
            "gc", "test2", "rainNotification", "temperatureLeapNotification", "testCrash", "oldLandscapeOrganizer",
            "cleanLandscapeCache", "newLandscapesGuide"
        )
        // Labels replace each capital letter with a space and its lowercase form, so
        // "dumpSpriteTree" shows as "dump sprite tree"; ids without capitals show unchanged.
        val items = ids.map { id -> SimpleMenuItem(id, id.replace(Regex("[A-Z]")) { " " + it.value.lowercase() }) }
        val listView = ListView(activity)
        listView.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, items)
        val dialog = AlertDialog.Builder(activity).setTitle("Debug").setView(listView).show()
        host.overlays.add(dialog)
        listView.onItemClickListener = DebugMenuClickListener(listView, this, dialog, host)
    }

    /**
     * Opens an editor prefilled with the URL currently resolved for key. OK stores the text under
     * the same key in app settings with apply(), which writes asynchronously; closing the dialog
     * any other way leaves the setting unchanged. The text is stored exactly as typed.
     */
    fun editServerUrl(key: String, title: String) {
        val editText = EditText(requireAppActivity())
        editText.setText(ServerUrls.url(key))
        val dialog = AlertDialog.Builder(requireAppActivity()).setTitle(title).setView(editText)
            .setPositiveButton("OK") { _, _ -> AppServices.settings().edit().putString(key, editText.text.toString()).apply() }.show()
        host.overlays.add(dialog)
    }

    /**
     * Consumes the "unlimited" purchase; the log line tells whether there was one to consume.
     */
    fun discardUnlimited() {
        val consumed = BillingService.consume("unlimited")
        DebugLog.info("discardUnlimited: " + if (consumed) "purchase consumed" else "nothing to consume")
    }

    /**
     * Empties the landscape info collection, then applies the emptied collection like any other
     * change.
     */
    fun cleanLandscapeCache() {
        LandscapeInfoCollection.infos.clear()
        LandscapeInfoCollection.apply()
    }
}
