/*
 * Drives the app under Robolectric. Each test launches AppActivity, opens the debug menu by
 * clicking the host view, and picks items by their SimpleMenuItem id. It then checks logs,
 * dialogs, toasts, started intents, notifications and saved settings. Helpers idle the main looper
 * by hand so posted work runs, and background work is polled with await.
 */
package main

import android.app.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.widget.*
import app.testing.HostFragment
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import services.AppServices
import stubs.*
import ui.SimpleMenuItem
import widget.WidgetModule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.*
import yo.lib.mp.model.location.*
import yo.widget.WidgetController
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * This is the same process-wide LocationManager the app reads, so changes here reach the app
     * code.
     */
    private val manager = YoModel.locationManager

    @Before fun reset() {
        // Singletons keep their state between tests, so every field the tests set is cleared here.
        manager.run { fixedHomeId = null; ipLocationInfo = null; geoLocationInfo.locationId = null; recentLocations.clear() }
        LocationInfoCache.getMap().clear()
        LandscapeInfoCollection.infos.clear()
    }

    /**
     * setup drives the activity through create, start, resume and visible, so the host fragment
     * and its start-up tests have run.
     */
    private fun launch() = Robolectric.buildActivity(AppActivity::class.java).setup().get()
    private fun host(a: AppActivity) = a.fragmentManager.findFragmentById(android.R.id.content) as HostFragment
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Runs main-looper tasks that are due now or within the next ms milliseconds.
     */
    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }
    /**
     * Looks landscapes up by their full address, and the !! fails the test if the landscape is
     * absent.
     */
    private fun landscape(shortId: String) = LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(shortId))!!
    private fun organizerList(a: AppActivity) =
        shadowOf(Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()).contentView as ListView

    private fun menu(a: AppActivity): ListView {
        // The host view is the Debug button, and its click shows the menu as the latest alert
        // dialog.
        host(a).view!!.performClick()
        return shadowOf(dialog()).view as ListView
    }

    private fun click(list: ListView, id: String) {
        // first throws if no item has the id, which fails the test.
        val i = (0 until list.count).first { (list.adapter.getItem(it) as SimpleMenuItem).id == id }
        list.performItemClick(list, i, 0)
        idle()
    }

    private fun setUrl(a: AppActivity, key: String, url: String) {
        click(menu(a), key)
        val edit = shadowOf(dialog()).view as EditText
        // Checks that the field is prefilled with the localhost fallback before replacing it.
        assertTrue(edit.text.startsWith("http://localhost:"))
        edit.setText(url)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun await(condition: () -> Boolean) {
        // Polls up to 200 times, sleeping 20 ms of real time and advancing the looper 100 ms each
        // round, so results posted by background threads get run.
        for (i in 0 until 200) if (!condition()) Thread.sleep(20).also { idle(100) }
        assertTrue(condition())
    }

    private fun info(id: String, item: String? = null, version: Int = 1, city: String? = null, name: String? = null) =
        LocationInfo(id, ServerInfo(id, city, name)).apply { item?.let { landscapeItems += LandscapeItem(it, version) } }

    @Test fun startShowsDebugMenuWithAllItems() {
        val list = menu(launch())
        println("screen: Debug -> " + (0 until list.count).map { list.adapter.getItem(it) })
        // The log checks expect the start-up tests to report a missing weather file and then log
        // that they finished.
        assertEquals(18, list.count)
        assertTrue(logged("current, error=java.io.FileNotFoundException") && logged("test: finished!"))
    }

    @Test fun putFlagsLandscapesResetsNotifiedForHomeAndSaves() {
        launch()
        // Both landscapes start out notified.
        for (id in listOf("h", "o")) LandscapeInfo(LandscapeServer.resolvePhotoLandscapeId(id)).apply { setNotified(true); apply() }
        LocationInfoCache.put(info("gn:2640729", "h"))
        LocationInfoCache.put(info("gn:1", "o"))
        // Expects the home location's item to become new and unnotified, and the other location's
        // item to stay notified.
        assertTrue(landscape("h").isNew && !landscape("h").isNotified && landscape("o").isNotified)
        // Version 2 of the same item makes the cache mark it reload-required. The test expects
        // redownload pending, saved as [new, notified, redownload pending] = [true,false,true].
        LocationInfoCache.put(info("gn:2640729", "h", 2))
        assertTrue(landscape("h").isRedownloadPending)
        assertTrue(AppServices.settings().getString("landscapes", "")!!.contains("h\":[true,false,true]"))
    }

    @Test fun newItemKeepsItsReloadFlag() {
        launch()
        val item = LandscapeItem("r", 1).apply { setReloadRequired(true) }
        LocationInfoCache.put(info("gn:1").apply { landscapeItems += item })
        // The item is new to the cache but already had its reload flag. It must keep that flag,
        // and no redownload is expected.
        assertTrue(item.isReloadRequired() && !landscape("r").isRedownloadPending)
    }

    @Test fun stopPurgesLocationsOutsideKeepSet() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup()
        // Sets each source of a kept id once: fixed home 1, recent 2, geo 3, IP 4, and a widget
        // for 5.
        manager.run { fixedHomeId = "1"; recentLocations.add("gn:2"); geoLocationInfo.locationId = "gn:3"; ipLocationInfo = IpLocationInfo("4") }
        WidgetModule.widgetController().widgets.add(WidgetController.Widget("gn:5"))
        (listOf(2, 3, 4, 5, 9, 10, 11, 2640729).map { info("gn:$it") } + info("gn:1", city = "10") + info("gn:8", name = "N") +
            info("gn:6").apply { stationInfo = "s" } + info("gn:7").apply { landscapeId = "l" }).forEach(LocationInfoCache::put)
        activity.stop()
        // Expected keys are 1 to 10 without 9, plus 2640729. Locations 6, 7 and 8 carry a station,
        // a landscape id or a name, and 10 appears as the city of 1.
        assertEquals((1..10).map { "$it" }.toSet() - "9" + "2640729", LocationInfoCache.getMap().keys)
    }

    @Test fun test2LoadsLocationOnceServerAnswers() {
        val dir = File("target/yo").apply { deleteRecursively(); mkdirs() }
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = YoServer.start(0, dir)
        val a = launch()
        setUrl(a, "yoServerUrl", "http://127.0.0.1:${server.address.port}")
        click(menu(a), "test2")
        // The data folder is still empty, so every request gets a 404 and no load may have
        // finished yet.
        repeat(20) { Thread.sleep(20).also { idle(100) } }
        assertFalse(logged("LocationInfoLoadTask finished"))
        // Copying the data in lets a later request succeed, which the await below waits for.
        File("stubs/data").copyRecursively(dir, true)
        await { logged("LocationInfoLoadTask finished, error=null") }
        assertTrue(landscape("634").isNew)
        click(menu(a), "checkShowcaseUpdates")
        // Expects the copied version file to hold 42 and no version to have been stored before.
        await { logged("showcase version=42, changed=true") }
        server.stop(0)
    }

    @Test fun mapLinkOpensHomeAtMapServerUrl() {
        val a = launch()
        setUrl(a, "mapServerUrl", "http://map.test")
        click(menu(a), "mapLink")
        // The map server address joined with the default home id, since reset left every home
        // source empty.
        assertEquals("http://map.test/?location=gn:2640729", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun timeSwipeTutorialDismissesMenuAndShowsHint() {
        val a = launch()
        click(menu(a), "timeSwipeTutorial")
        // Idles the render thread's looper first and then main, because the action's UI work is
        // posted from one to the other.
        shadowOf(a.renderThread().looper).idle()
        idle()
        assertFalse(dialog().isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Swipe"))
    }

    @Test fun dumpsLogAndLeaveMenuOpen() {
        val a = launch()
        // commit writes synchronously, so the option exists before the dump runs.
        AppServices.settings().edit().putString("k", "v").commit()
        val list = menu(a)
        listOf("dumpOptions", "dumpSpriteTree", "dumpDeviceInfo", "dumpMemory", "gc").forEach { click(list, it) }
        shadowOf(a.renderThread().looper).idle()
        // None of these actions may close the menu.
        assertTrue(dialog().isShowing)
        assertTrue(listOf("option k=v", "Button", "device: ", "memory: ").all { logged(it) })
    }

    @Test fun discardUnlimitedConsumesGrantedPurchase() {
        val a = launch()
        // Grants the product first, so the action has a purchase to consume.
        BillingService.grantForTest("unlimited")
        click(menu(a), "discardUnlimited")
        assertTrue(logged("purchase consumed"))
    }

    @Test fun notificationsArePosted() {
        val a = launch()
        click(menu(a), "rainNotification")
        click(menu(a), "temperatureLeapNotification")
        val posted = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
        // Compares only titles, as a set, so the order in which they were posted does not matter.
        assertEquals(setOf("Rain", "Temperature leap"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
    }

    /**
     * Expects the crash item's click to throw IllegalStateException out to the test.
     */
    @Test(expected = IllegalStateException::class) fun testCrashThrows() = click(menu(launch()), "testCrash")

    /**
     * The television qualifier sets the UI mode type, so AppActivity adds TvFragment.
     */
    @Config(qualifiers = "television")
    @Test fun tvOpensLandscapeOrganizer() {
        // Added before launch, so it is the first id in the organizer's list.
        LandscapeInfo("L").apply()
        val a = launch()
        click(menu(a), "oldLandscapeOrganizer")
        assertEquals("L", organizerList(a).adapter.getItem(0))
    }

    @Test fun cleanLandscapeCacheEmptiesSavedCollection() {
        val a = launch()
        LandscapeInfo("x").apply()
        // Saves x first, so the test can see the clean action empty the saved object.
        LandscapeInfoCollection.apply()
        click(menu(a), "cleanLandscapeCache")
        assertEquals("{}", AppServices.settings().getString("landscapes", null))
    }

    @Test fun guideShowsNewLandscapes() {
        val a = launch()
        // The landscape is new but already notified, and the guide is still expected to list it.
        LandscapeInfo("n").apply { setNew(true); setNotified(true); apply() }
        click(menu(a), "newLandscapesGuide")
        assertEquals("n", shadowOf(dialog()).message)
    }

    @Test fun runTestsLogsCachedWeather() {
        // Written before launch so the start-up tests read 12.5 and a forecast value of 10, which
        // logs as 10.0.
        File(RuntimeEnvironment.getApplication().cacheDir, "weather/3143244.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"current": {"temperature": 12.5}, "forecast": [{"temperature": 10}]}""")
        launch()
        assertTrue(logged("current temperature=12.5") && logged("interval temperature=10.0"))
    }

    @Test fun pagesOpen() {
        // Adds 41 landscapes: 1000 to 1039, plus 2866 in place of 1040.
        for (id in 1000..1040) LandscapeInfo(LandscapeServer.resolvePhotoLandscapeId(if (id < 1040) "$id" else "2866")).apply()
        val a = launch()
        host(a).testController().openAppPage()
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.startsWith("market://details?id="))
        host(a).testController().openCommentsPage()
        // Expects landscape 634's address followed by a part after #.
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.startsWith("http://landscape.localhost/l/634#"))
        menu(a)
        host(a).testController().openLandscapePage()
        assertFalse(dialog().isShowing)
        // Position 40 is the last of the 41 ids, so the list must have scrolled to the end.
        assertEquals(40, organizerList(a).lastVisiblePosition)
    }
}
