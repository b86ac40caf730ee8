/*
 * Decides which cached location infos are still needed and removes the rest, and turns location
 * cache change deltas into landscape flags. Construction installs the app's downloaders on the
 * shared location manager and builds a change listener, but that listener only receives events
 * after init() registers it on LocationInfoCache.onChange, which may happen once. Each cache delta
 * is split into per-location deltas whose landscape items update the shared
 * LandscapeInfoCollection. purgeUnusedLocations() builds a keep set from the home, recent, geo,
 * IP, widget and named or landscaped cache entries plus their cities, then removes the other cache
 * entries, sparing one fixed id.
 */
package app.location

import core.DebugLog
import core.Threads
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import services.AppServices
import widget.WidgetModule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.IpLocationInfo
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoDelta
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.widget.WidgetController

class LocationCacheManager {
    /**
     * Set by init(); a second init() call throws instead of adding the listener twice.
     */
    private var initialized: Boolean
    /**
     * Built in the constructor but attached to the cache only in init().
     */
    private val listener: EventListener<Event>
    val locationManager: LocationManager = YoModel.locationManager
    var widgetStore: WidgetController = WidgetModule.widgetController()
        private set
    val iconPicker = WeatherIconPicker()

    init {
        this.initialized = false
        this.locationManager.setGeoInfoDownloader(AppGeoInfoDownloader())
        this.locationManager.setInfoDownloader(AppLocationInfoDownloader())

        val listener = object : EventListener<Event> {
            override fun onEvent(event: Event) {
                // Deltas must arrive on the main thread; the assertion fails for events raised on
                // any other thread.
                Threads.main().assertCurrent()
                // The event is cast without a check, so any event that is not a DataEvent carrying
                // a LocationInfoCache.Delta throws ClassCastException.
                val delta = (event as DataEvent).data as LocationInfoCache.Delta
                DebugLog.info("onLocationInfoCacheChange(), delta...\n" + delta)
                val infoDeltas = delta.getInfoDeltas()
                for (infoDelta in infoDeltas) {
                    applyLandscapeDelta(infoDelta)
                }
            }
        }

        this.listener = listener
    }

    /**
     * Builds the set of normalized location ids that purgeUnusedLocations() must keep. It starts
     * from the recent ids, adds the fixed home and IP location, then every cached entry that has
     * station info, a landscape id or a name; entries with none of these stay out unless something
     * else refers to them.
     */
    private fun collectKeepLocationIds(): HashSet<String> {
        val keepLocationIds = collectRecentLocationIds()
        val homeId: String? = locationManager.getFixedHomeId()
        if (homeId != null) {
            keepLocationIds.add(LocationId.normalizeId(homeId))
        }
        val ipLocationInfo: IpLocationInfo? = locationManager.ipLocationInfo
        if (ipLocationInfo != null) {
            val ipLocationId = ipLocationInfo.locationId
            if (ipLocationId != null) {
                keepLocationIds.add(LocationId.normalizeId(ipLocationId))
            }
        }
        val entries = LocationInfoCache.getMap().entries
        val entryIterator = entries.iterator()
        while (entryIterator.hasNext()) {
            val entry = entryIterator.next()
            val key = entry.key
            val info: LocationInfo = entry.value
            val locationId: String = LocationId.normalizeId(key)
            if (info.stationInfo == null && info.landscapeId == null && !info.hasName()) continue
            if (keepLocationIds.contains(locationId)) continue
            keepLocationIds.add(locationId)
        }

        // City ids go into a separate set because adding to keepLocationIds while iterating it
        // would throw ConcurrentModificationException. Example: if a kept location's server info
        // names a city id, that city is kept too, even when nothing else refers to it.
        val cityLocationIds = HashSet<String>()
        val locationIds = keepLocationIds.iterator()
        while (locationIds.hasNext()) {
            val locationId = locationIds.next()
            val info: LocationInfo? = LocationInfoCache.getOrNull(locationId)
            // A kept id can lack a cache entry; it is logged and skipped, so it contributes no
            // city.
            if (info == null) {
                DebugLog.warn("info is null, locationId=" + locationId + ", fixedHomeId=" + homeId)
                continue
            }
            val cityId = info.getServerInfo().getCityId()
            if (cityId != null) {
                cityLocationIds.add(LocationId.normalizeId(cityId))
            }
        }

        keepLocationIds.addAll(cityLocationIds)

        return keepLocationIds
    }

    /**
     * Gathers the ids the user touches directly: the resolved home, the recent list, the
     * geo-detected location, the IP location and the location of every widget.
     */
    private fun collectRecentLocationIds(): HashSet<String> {
        val locationIds = HashSet<String>()
        locationIds.add(locationManager.resolveHomeId())
        locationIds.addAll(locationManager.getRecentLocations())
        val geoLocationId = locationManager.getGeoLocationInfo().getLocationId()
        if (geoLocationId != null && !locationIds.contains(geoLocationId)) {
            locationIds.add(geoLocationId)
        }
        val ipInfo = locationManager.ipLocationInfo
        if (ipInfo != null) {
            // An IP location info is expected to carry an id; checkNotNull throws
            // IllegalStateException when it does not.
            val ipLocationId = checkNotNull(ipInfo.locationId)
            val id = LocationId.normalizeId(ipLocationId)
            if (!locationIds.contains(id)) {
                locationIds.add(id)
            }
        }
        val widgets = widgetStore.getWidgets()
        for (widget in widgets) {
            // Widgets bound to the literal "#home" are skipped since the resolved home id is
            // already in the set.
            if (widget.locationId == "#home") continue
            locationIds.add(widget.locationId)
        }
        return locationIds
    }

    /**
     * For each landscape item of one location's delta, finds or creates the LandscapeInfo under
     * its resolved photo landscape id and moves the item's one-shot flags onto it. A new item
     * marks the info new and, when the delta belongs to the home location, clears its notified
     * flag; otherwise a pending reload marks the info for redownload. The item's own flag is reset
     * after being copied.
     */
    private fun applyLandscapeDelta(delta: LocationInfoDelta) {
        val locationManager = AppServices.locationCacheManager().locationManager
        val locationId = delta.getId()
        for (lViewItem in delta.getLandscapeItems()) {
            val id = LandscapeServer.resolvePhotoLandscapeId(lViewItem.getShortId())
            var info = LandscapeInfoCollection.getOrNull(id)
            if (info == null) {
                info = LandscapeInfo(id)
                LandscapeInfoCollection.put(info)
            }
            if (lViewItem.isNew()) {
                DebugLog.info("isNew, id=" + lViewItem.getShortId())
                lViewItem.setNew(false)
                info.setNew(true)
                if (locationManager.resolveHomeId() == locationId) {
                    info.setNotified(false)
                }
            } else if (lViewItem.isReloadRequired()) {
                DebugLog.info("isReloadPending, id=" + lViewItem.getShortId())
                lViewItem.setReloadRequired(false)
                info.setRedownloadPending(true)
            }
            // Each info is applied as it changes, and the collection is applied once after the
            // loop.
            info.apply()
        }
        LandscapeInfoCollection.apply()
    }

    /**
     * Removes cache entries whose normalized id is not in the keep set. Candidates are listed
     * first and removed in a second loop, so the map is not modified while its keys are iterated;
     * with no candidates it returns before logging.
     */
    fun purgeUnusedLocations() {
        val keepLocations = collectKeepLocationIds()
        val infos = LocationInfoCache.getMap()
        val purgeLocations = ArrayList<String>()
        for (key in infos.keys) {
            val locationId = LocationId.normalizeId(key)
            if (keepLocations.contains(locationId)) continue
            // Oxford ("gn:2640729") is never purged
            if (LocationId.normalizeId("2640729") == LocationId.normalizeId(locationId)) continue
            purgeLocations.add(locationId)
        }

        if (purgeLocations.isEmpty()) return
        DebugLog.info("purgeLocations: unused " + purgeLocations.size + " of " + infos.size)
        for (i in purgeLocations.indices) {
            // Entries are looked up under the id with its prefix stripped; the cast throws if
            // nothing is stored there.
            val locationId = LocationId.stripGn(purgeLocations[i])
            val info = infos[locationId] as LocationInfo
            DebugLog.info("location purged, id=" + locationId)
            // The home location must never be removed; this check throws before the remove call is
            // reached.
            if (info.id == locationManager.resolveHomeId()) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationInfoCache.remove(info)
            if (info.serverInfo.id == "gn:2640729") {
                throw IllegalStateException("removing Oxford")
            }
        }
    }

    /**
     * Registers the cache change listener; allowed once per instance, a repeat throws
     * IllegalStateException.
     */
    fun init() {
        if (this.initialized) {
            throw IllegalStateException("Already initialized")
        }
        this.initialized = true
        LocationInfoCache.onChange.addListener(this.listener)
    }

    companion object {
        @JvmField
        var debugMode: Boolean = false
    }
}
