/*
 * Loads one location's info. The configured downloader runs on a new thread and its JSON is parsed
 * into a LocationInfo. Back on the main thread, the info is stored in LocationInfoCache and the
 * task completes. Download and parse failures are also reported on the main thread.
 */
package yo.lib.mp.model.location

import core.Threads
import org.json.JSONObject
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel
import kotlin.concurrent.thread

class ServerLocationInfoRequest(val id: String) {
    var clientItem: String? = null
}

class LocationInfoLoadTask(private val request: ServerLocationInfoRequest) : Task() {
    override fun doStart() {
        // Read before the thread starts. If no downloader is set, this throws and Task.start
        // reports the error on the calling thread.
        val downloader = YoModel.locationManager.infoDownloader!!
        thread {
            try {
                val info = parse(JSONObject(downloader(request)))
                Threads.main().post {
                    // Storing before done means finish listeners already find the new info in the
                    // cache.
                    LocationInfoCache.put(info)
                    done(null)
                }
            } catch (e: Exception) {
                Threads.main().post { done(e) }
            }
        }
    }

    private fun parse(json: JSONObject): LocationInfo {
        // Missing keys and JSON nulls both give null.
        fun text(key: String) = if (json.isNull(key)) null else json.getString(key)
        // Example: "2640729" becomes "gn:2640729", while "gn:1" stays as it is.
        val id = LocationId.normalizeId(json.getString("id"))
        val info = LocationInfo(id, ServerInfo(id, text("cityId"), text("name")))
        info.stationInfo = text("station")
        info.landscapeId = text("landscapeId")
        // Unlike the text fields, landscapes must be present, and each entry needs an id and an
        // integer version.
        val items = json.getJSONArray("landscapes")
        for (i in 0 until items.length()) {
            info.landscapeItems.add(LandscapeItem(items.getJSONObject(i).getString("id"), items.getJSONObject(i).getInt("version")))
        }
        return info
    }
}
