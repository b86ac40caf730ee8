/*
 * Models locations and their server info, caching each LocationInfo under its id without the gn:
 * prefix. put compares landscape items with those of the info it replaces, marks unseen items new
 * and changed versions reload-required, then dispatches a Delta. LocationManager holds the
 * downloaders and the ids that pick the home location.
 */
package yo.lib.mp.model.location

import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.weather.LocationWeather

object LocationId {
    /**
     * Example: "123" becomes "gn:123", while "gn:123", "" and "a1" stay unchanged.
     */
    fun normalizeId(id: String) = if (id.isNotEmpty() && id.all { it.isDigit() }) "gn:$id" else id
    fun stripGn(id: String) = id.removePrefix("gn:")
}

class ServerInfo(val id: String, private val cityId: String?, val name: String?) {
    fun getCityId() = cityId
}

class LandscapeItem(private val shortId: String, val version: Int) {
    private var new = false
    private var reloadRequired = false

    fun getShortId() = shortId
    fun isNew() = new
    fun setNew(value: Boolean) { new = value }
    fun isReloadRequired() = reloadRequired
    fun setReloadRequired(value: Boolean) { reloadRequired = value }
}

class LocationInfo(val id: String, @JvmField val serverInfo: ServerInfo) {
    var stationInfo: String? = null
    var landscapeId: String? = null
    val landscapeItems = ArrayList<LandscapeItem>()

    fun getServerInfo() = serverInfo
    fun hasName() = serverInfo.name != null
}

class LocationInfoDelta(private val id: String, private val landscapeItems: List<LandscapeItem>) {
    fun getId() = id
    fun getLandscapeItems() = landscapeItems
}

object LocationInfoCache {
    val onChange = Signal<Event>()
    private val map = HashMap<String, LocationInfo>()

    class Delta(private val infoDeltas: List<LocationInfoDelta>) {
        fun getInfoDeltas() = infoDeltas
    }

    fun getMap(): MutableMap<String, LocationInfo> = map
    /**
     * "gn:5" and "5" both reach the same entry.
     */
    fun getOrNull(id: String) = map[LocationId.stripGn(id)]
    fun remove(info: LocationInfo) = map.remove(LocationId.stripGn(info.id))

    fun put(info: LocationInfo) {
        val old = map.put(LocationId.stripGn(info.id), info)
        for (item in info.landscapeItems) {
            val before = old?.landscapeItems?.find { it.getShortId() == item.getShortId() }
            // Flags are only ever set here, never cleared. Example: old items a v1 and b v1 with
            // new items a v2 and c v1 make a reload-required and c new. An item that already had a
            // flag keeps it.
            if (before == null) item.setNew(true) else if (before.version != item.version) item.setReloadRequired(true)
        }
        // Listeners run synchronously inside put and receive the same item objects.
        onChange.dispatch(DataEvent(Delta(listOf(LocationInfoDelta(info.id, info.landscapeItems)))))
    }
}

/** A detected location, by IP or geo location. */
class IpLocationInfo(@JvmField var locationId: String? = null) {
    fun getLocationId() = locationId
}

class LocationManager {
    private var geoInfoDownloader: Any? = null
    @JvmField var infoDownloader: ((ServerLocationInfoRequest) -> String)? = null
    @JvmField var fixedHomeId: String? = null
    var ipLocationInfo: IpLocationInfo? = null
    @JvmField val geoLocationInfo = IpLocationInfo()
    @JvmField val recentLocations = ArrayList<String>()

    fun setGeoInfoDownloader(downloader: Any) { geoInfoDownloader = downloader }
    fun setInfoDownloader(downloader: (ServerLocationInfoRequest) -> String) { infoDownloader = downloader }
    fun getFixedHomeId() = fixedHomeId
    fun getGeoLocationInfo() = geoLocationInfo
    fun getRecentLocations(): List<String> = recentLocations

    /**
     * fixedHomeId wins, then the geo location id, then 2640729. The result is normalized, so "1"
     * gives "gn:1".
     */
    fun resolveHomeId() = LocationId.normalizeId(fixedHomeId ?: geoLocationInfo.locationId ?: "2640729")
}

class Location(val locationManager: LocationManager, val clientItem: String) {
    var id: String? = null
    /**
     * Loading cached weather reads location.id, so select must run first.
     */
    val weather = LocationWeather(this)

    fun select(id: String) { this.id = LocationId.normalizeId(id) }
}
