/*
 * Starts app services when the process starts. The main activity shows a TV or debug host
 * fragment, purges unused cached locations on each stop, and quits its render thread when
 * destroyed. openLandscape passes a landscape id and extra values to LandscapeOrganizerActivity,
 * which lists every known landscape id.
 */
package main

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.testing.HostFragment
import guide.GuideController
import services.AppServices
import stubs.RenderThread
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.tv.TvFragment

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // This must run before any code that reads the context or settings from AppServices.
        AppServices.start(this)
    }
}

class AppActivity : Activity() {
    private val renderThread = RenderThread()
    private val guideController = GuideController(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the existing fragment, so adding here
        // would stack a second one.
        if (savedInstanceState != null) return
        // Compares only the UI mode type bits. A television configuration makes this true.
        val tv = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
        fragmentManager.beginTransaction().add(android.R.id.content, if (tv) TvFragment() else HostFragment()).commitNow()
    }

    override fun onStop() {
        super.onStop()
        // Runs on every stop, so moving the app to the background purges too.
        AppServices.locationCacheManager().purgeUnusedLocations()
    }

    override fun onDestroy() {
        super.onDestroy()
        renderThread.quit()
    }

    fun renderThread() = renderThread
    fun guideController() = guideController

    fun openLandscape(id: String?, props: Map<String, Any?>) {
        val intent = Intent(this, LandscapeOrganizerActivity::class.java).putExtra("extra_scroll_to_landscape", id)
        // Each value is sent as its string, and null values as null strings, so the receiver reads
        // them with getStringExtra.
        props.forEach { (key, value) -> intent.putExtra(key, value?.toString()) }
        startActivity(intent)
    }
}

class LandscapeOrganizerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ids = LandscapeInfoCollection.infos.keys.toList()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ids)
        setContentView(list)
        // An absent or unknown id makes indexOf return -1.
        list.setSelection(ids.indexOf(intent.getStringExtra("extra_scroll_to_landscape")))
    }
}
